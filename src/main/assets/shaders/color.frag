precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform mat4 colorMatrix;
void main() { gl_FragColor = colorMatrix * texture2D(tex, texCoord); }
