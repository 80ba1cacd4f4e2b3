/*
 * Lists the two build types, release and beta, as enum constants.
 */
package com.prinovo.app.motion

enum class BuildType {
    RELEASE,
    BETA
}
