/*
 * Holds the arguments of one of four composable calls and runs that call again when Compose
 * invokes it with a Composer and an Int of changed flags. Each secondary constructor fixes
 * switchingId and stores its parameters in the shared slots arg0–arg2 and arg4–arg6, each in its
 * own order. invoke casts the slots back and passes them to the target in that target's parameter
 * order, so a constructor and its branch must be changed together.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composer
import app.renvatia.tablet.ui.shell.`$r8$lambda$AO9gwRZ0Pr8RixGtV7UzBvmwdGk`
import app.renvatia.travel.ui.nav.`$r8$lambda$1h_4lKq35R3H3Uc05UAa5oZUI5U`
import app.renvatia.ui.shell.AppTab

/** Restart lambda shared by several composables; [switchingId] selects which one is invoked again. */
class MapScreenLambda45 private constructor(
  private val switchingId: Int,
  private val arg0: Any?,
  private val arg1: Any?,
  private val arg2: Any?,
  private val arg4: Boolean,
  private val arg5: Boolean,
  private val arg6: Int,
) : Function2<Any?, Any?, Any?> {

  /**
   * Id 1: the callback goes to arg1, the action to arg2, and the two flags to arg4 and arg5.
   */
  constructor(
    tab: AppTab,
    firstFlag: Boolean,
    callback: Function1<*, *>,
    action: Function0<*>,
    secondFlag: Boolean,
    changed: Int,
  ) : this(1, tab, callback, action, firstFlag, secondFlag, changed)

  constructor(
    first: String,
    second: String,
    firstFlag: Boolean,
    secondFlag: Boolean,
    callback: Function1<*, *>,
    changed: Int,
  ) : this(2, first, second, callback, firstFlag, secondFlag, changed)

  /**
   * Id 3 is the only constructor path into the else branch; the action is kept in arg1 and the
   * content in arg2.
   */
  constructor(
    text: String,
    firstFlag: Boolean,
    secondFlag: Boolean,
    action: Function0<*>,
    content: Function2<*, *, *>,
    changed: Int,
  ) : this(3, text, action, content, firstFlag, secondFlag, changed)

  constructor(
    first: List<*>,
    second: List<*>,
    third: List<*>,
    firstFlag: Boolean,
    secondFlag: Boolean,
    changed: Int,
  ) : this(0, first, second, third, firstFlag, secondFlag, changed)

  /**
   * Both casts throw ClassCastException if the caller passes anything other than a Composer and an
   * Int.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as Composer
    val changedFlags = p2 as Int
    return when (switchingId) {
      0 -> `$r8$lambda$06vvqDziNkJPt0ZcmzKYkbQWUS0`(
        arg0 as List<*>,
        arg1 as List<*>,
        arg2 as List<*>,
        arg4,
        arg5,
        arg6,
        composer,
        changedFlags
      )

      1 -> `$r8$lambda$AO9gwRZ0Pr8RixGtV7UzBvmwdGk`(
        arg0 as AppTab,
        arg4,
        arg1 as Function1<*, *>,
        arg2 as Function0<*>,
        arg5,
        arg6,
        composer,
        changedFlags
      )

      2 -> `$r8$lambda$1h_4lKq35R3H3Uc05UAa5oZUI5U`(
        arg0 as String,
        arg1 as String,
        arg4,
        arg5,
        arg2 as Function1<*, *>,
        arg6,
        composer,
        changedFlags
      )

      else -> `$r8$lambda$EmQ28sptrj8Ts8NPweBwlzZpdSs`(
        arg0 as String,
        arg4,
        arg5,
        arg1 as Function0<*>,
        arg2 as Function2<*, *, *>,
        arg6,
        composer,
        changedFlags
      )
    }
  }
}
