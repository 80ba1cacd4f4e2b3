package com.prinovo.app.motion.activities.mediabrowser

/** Which kind of group a browser shows the items of; NONE lists the groups themselves. */
enum class BucketMode { NONE, ALBUMS, ARTISTS, GENRES, FOLDERS }
