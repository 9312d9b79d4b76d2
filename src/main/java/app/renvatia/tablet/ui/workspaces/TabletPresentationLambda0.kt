/*
 * Runs one of ten parameterless functions chosen by classId, so a single class can serve as any of
 * those callbacks, and returns whatever that function returns.
 */
package app.renvatia.tablet.ui.workspaces

class TabletPresentationLambda0(
    @JvmField
    val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Ids 1–5 call top-level functions, and any id outside 0–8, negatives included, reaches
        // lambda9.
        return when (classId) {
            0 -> TabletPresentation.lambda0()
            1 -> app.renvatia.tablet.ui.workspaces.tabletMusicPlayerLambda1()
            2 -> app.renvatia.tablet.ui.workspaces.tabletMusicPlayerLambda2()
            3 -> app.renvatia.tablet.ui.workspaces.tabletMusicPlayerLambda3()
            4 -> app.renvatia.tablet.ui.workspaces.tabletMusicPlayerLambda4()
            5 -> app.renvatia.tablet.ui.workspaces.tabletMusicPlayerLambda5()
            6 -> TabletPresentation.lambda6()
            7 -> TabletPresentation.lambda7()
            8 -> TabletPresentation.lambda8()
            else -> TabletPresentation.lambda9()
        }
    }
}
