// Stand-in for the native-module bridge's marker of hybrid views that the host may recycle.
package com.jalderix.nitro.views

interface RecyclableView
