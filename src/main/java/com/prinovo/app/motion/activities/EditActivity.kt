package com.prinovo.app.motion.activities

import androidx.appcompat.app.AppCompatActivity

/** The editor, started with the extra "projectID"; its body is the editor's own work, still to come. */
class EditActivity : AppCompatActivity()
