package info.melromex.app.ui
