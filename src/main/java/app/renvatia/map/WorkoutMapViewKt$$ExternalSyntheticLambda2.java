/*
 * Adapts one set of captured values (a List, a Modifier and two ints) to the two-argument
 * Function2 that Compose calls with a Composer and an int of changed flags. The constructor stores
 * these values and a selector. Each invoke forwards them to one of six static functions in four
 * classes, picked by that selector.
 */
package app.renvatia.map;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import app.renvatia.tablet.ui.workspaces.TabletDayTimelineKt;
import app.renvatia.torrent.ui.TorrentDetailsUiKt;
import app.renvatia.travel.ui.nav.NavUiKt;

import java.util.List;

import kotlin.jvm.functions.Function2;

// Shared composable lambda; $r8$classId selects which target is invoked.
public final class WorkoutMapViewKt$$ExternalSyntheticLambda2 implements Function2 {
    /**
     * Set once in the constructor. Values 0 to 4 each pick one target; any other value, including
     * a negative one, goes to the last NavUiKt target.
     */
    public final int $r8$classId;
    public final List f$0;
    public final Modifier f$1;
    public final int f$2;
    public final int f$3;

    public WorkoutMapViewKt$$ExternalSyntheticLambda2(List items, Modifier modifier, int first, int second, int classId) {
        this.$r8$classId = classId;
        this.f$0 = items;
        this.f$1 = modifier;
        this.f$2 = first;
        this.f$3 = second;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // composer must be a Composer and changed a boxed Integer, or the casts throw
        // ClassCastException. Every target gets f$0 to f$3 in the same order.
        switch (this.$r8$classId) {
            case 0:
                return WorkoutMapViewKt.$r8$lambda$cKmm13v9LqEBdmPpRphuDlJBX9Q(this.f$0, this.f$1, this.f$2, this.f$3, (Composer) composer, ((Integer) changed).intValue());
            case 1:
                return WorkoutMapViewKt.$r8$lambda$VFNjyVq7LmA_00BKUX_XFfhe3sw(this.f$0, this.f$1, this.f$2, this.f$3, (Composer) composer, ((Integer) changed).intValue());
            case 2:
                return TabletDayTimelineKt.$r8$lambda$uM_f3K3YH5DHiC1McuB0AneswGQ(this.f$0, this.f$1, this.f$2, this.f$3, (Composer) composer, ((Integer) changed).intValue());
            case 3:
                return TorrentDetailsUiKt.$r8$lambda$Isqaaddss6_H03qvxBx4ZYZKqfM(this.f$0, this.f$1, this.f$2, this.f$3, (Composer) composer, ((Integer) changed).intValue());
            case 4:
                return NavUiKt.$r8$lambda$enUXaNatKpHJLBqu_vQffedE_Kw(this.f$0, this.f$1, this.f$2, this.f$3, (Composer) composer, ((Integer) changed).intValue());
            default:
                return NavUiKt.$r8$lambda$uzvXaV5uOPbhwt1jjyy53bB8i6g(this.f$0, this.f$1, this.f$2, this.f$3, (Composer) composer, ((Integer) changed).intValue());
        }
    }
}
