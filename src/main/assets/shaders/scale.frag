precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform vec2 scale;
void main() { gl_FragColor = texture2D(tex, (texCoord - 0.5) / scale + 0.5); }
