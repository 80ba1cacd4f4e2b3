attribute vec4 position;
uniform mat4 transform;
varying vec2 texCoord;
void main() {
    texCoord = position.xy * 0.5 + 0.5;
    gl_Position = transform * position;
}
