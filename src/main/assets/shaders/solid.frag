precision mediump float;
varying vec2 texCoord;
uniform vec4 color;
void main() { gl_FragColor = color; }
