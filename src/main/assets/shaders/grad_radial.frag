precision mediump float;
varying vec2 texCoord;
uniform vec4 color0;
uniform vec4 color1;
uniform vec2 center;
uniform float radius;
void main() { gl_FragColor = mix(color0, color1, clamp(distance(texCoord, center) / radius, 0.0, 1.0)); }
