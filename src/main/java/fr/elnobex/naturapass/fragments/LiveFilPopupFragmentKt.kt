/*
 * Lets any ViewGroup inflate a layout using its own context as parent, detached unless
 * attachToRoot is true.
 */
@file:JvmName("LiveFilPopupFragmentKt")

package fr.elnobex.naturapass.fragments

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
