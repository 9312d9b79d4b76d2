/*
 * Packs the arguments of one of two composable calls into a single Function2, so that Compose can
 * later invoke it with a composer and an int. The invoke method unpacks those arguments and
 * forwards the call.
 */
package app.renvatia.pen

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import app.renvatia.tablet.ui.shell.tabletWorkspaceLambda

/** Restart lambda shared by a pen screen item and a tablet workspace item; [kind] picks which one is recomposed. */
class PenScreensLambda45 private constructor(
    private val kind: Int,
    private val subject: Any,
    private val flag: Boolean,
    private val number: Int,
    private val otherFlag: Boolean,
    private val onClick: () -> Unit,
    private val secondNumber: Int,
    private val thirdNumber: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Tag 0. Here subject is an ImageVector, and the arguments are stored in the same order they
   * arrive.
   */
  constructor(
      vector: ImageVector,
      flag: Boolean,
      number: Int,
      otherFlag: Boolean,
      onClick: () -> Unit,
      secondNumber: Int,
      thirdNumber: Int,
  ) : this(0, vector, flag, number, otherFlag, onClick, secondNumber, thirdNumber)

  /**
   * Tag 1. This constructor takes number before flag, so the delegation reorders them into the
   * stored slots. The invoke method then passes them back in the order tabletWorkspaceLambda
   * expects.
   */
  constructor(
      text: String,
      number: Int,
      flag: Boolean,
      secondNumber: Int,
      otherFlag: Boolean,
      onClick: () -> Unit,
      thirdNumber: Int,
  ) : this(1, text, flag, number, otherFlag, onClick, secondNumber, thirdNumber)

  override operator fun invoke(p1: Composer, p2: Int) {
    when (kind) {
      // This cast relies on kind matching the constructor that was used. The primary constructor
      // is private, so only these two constructors can set kind, which keeps the pairing intact.
      0 -> penScreensLambda(subject as ImageVector, flag, number, otherFlag, onClick, secondNumber,
          thirdNumber, p1, p2)
      else -> tabletWorkspaceLambda(subject as String, number, flag, secondNumber, otherFlag, onClick,
          thirdNumber, p1, p2)
    }
  }
}
