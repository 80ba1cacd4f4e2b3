precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform vec3 keyColor;
uniform float threshold;
void main() { vec4 c = texture2D(tex, texCoord); gl_FragColor = c * step(threshold, distance(c.rgb, keyColor)); }
