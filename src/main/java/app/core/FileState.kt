package app.core

/** Outcome of probing a file with [fileExists]. */
enum class FileState { Exist, NotExist, Error }
