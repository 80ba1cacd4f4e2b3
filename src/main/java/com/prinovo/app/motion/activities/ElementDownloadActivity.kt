package com.prinovo.app.motion.activities

import androidx.appcompat.app.AppCompatActivity

/** The element download screen, started from the elements tab for a result; its body is still to come. */
class ElementDownloadActivity : AppCompatActivity()
