precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform vec4 color;
uniform vec2 offset;
void main() { gl_FragColor = color * texture2D(tex, texCoord - offset).a; }
