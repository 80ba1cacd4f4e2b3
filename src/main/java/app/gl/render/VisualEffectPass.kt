package app.gl.render

import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.gl.ShaderSourceLoader

/**
 * One pass of a visual effect: the effect's fragment shader for [passNum] over the shared
 * "effect.vert" vertex shader.
 */
class VisualEffectPass(sourceLoader: ShaderSourceLoader, val effect: VisualEffect, val passNum: Int) :
    ShaderProgram(sourceLoader.load("effect.vert"), effect.shaderGroups.flatten()[passNum])
