precision mediump float;
varying vec2 texCoord;
uniform vec4 color0;
uniform vec4 color1;
uniform vec2 center;
void main() { vec2 d = texCoord - center; gl_FragColor = mix(color0, color1, (atan(d.y, d.x) + 3.14159265) / 6.2831853); }
