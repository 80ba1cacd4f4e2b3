precision mediump float;
varying vec2 texCoord;
uniform float seed;
uniform float amount;
void main() { float n = fract(sin(dot(texCoord + seed, vec2(12.9898, 78.233))) * 43758.5453); gl_FragColor = vec4(vec3(n), amount); }
