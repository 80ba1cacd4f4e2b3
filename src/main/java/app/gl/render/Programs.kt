/*
 * Declares one ShaderProgram subclass per effect, each fixing the base name under which its vertex
 * and fragment sources are loaded. Building one compiles and links those two sources on the
 * current GL context.
 */
package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

// The programs GLContext.getShader creates, each by the name of its shader sources.
class TextureProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "tex2d")
/**
 * Loads alpha.vert and alpha.frag. None of these classes adds uniforms or methods of its own, so
 * callers look up locations through uniform and attrib.
 */
class AlphaProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "alpha")
class BlurProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "blur")
class ShadowProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "shadow")
class ScaleProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "scale")
class TintProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "tint")
class MaskProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "mask")
class ChromaKeyProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "chromakey")
class LutProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "lut")
class ColorProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "color")
class TransformProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "transform")
class OutlineProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "outline")
class BlendProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "blend")
class NoiseProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "noise")
/**
 * The sources are loaded before glCreateProgram runs, so a loader that throws leaves no GL program
 * behind.
 */
class ComposeProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "compose")
