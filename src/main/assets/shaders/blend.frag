precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform sampler2D dstTex;
void main() { vec4 s = texture2D(tex, texCoord); gl_FragColor = s + texture2D(dstTex, texCoord) * (1.0 - s.a); }
