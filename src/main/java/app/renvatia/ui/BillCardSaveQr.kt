/*
 * Saves a bill card's payment QR bitmap under the card title and person name, then puts a saved
 * message into the shared note.
 */
package app.renvatia.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.renvatia.core.design.R
import app.renvatia.net.BillChatApi

// Saves the payment QR named "<card title>-<name>", then shows the saved note.
suspend fun saveBillCardQr(ctx: Context, b: Bitmap, minor: Long, c: BillChatApi.Card, name: String, note: MutableState<String>) {
  savePaymentQr(ctx, b, baht(minor), "${c.title}-$name")
  // If the save throws, this line never runs and the note keeps its old text.
  note.value = ctx.getString(R.string.mobile_calSaved)
}
