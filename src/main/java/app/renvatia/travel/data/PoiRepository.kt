/*
 * Serves a fixed in-memory list of Thai and Lao places, with lookups by distance, by category and
 * by text. The list is built once and is never changed, so every call filters the same data.
 * findNearby ranks entries by great-circle distance through distanceKm, and search matches names
 * against a lowercased, trimmed query with an optional category filter. The Poi objects returned
 * are the listed instances themselves, so optional fields such as distanceM stay at their declared
 * defaults.
 */
package app.renvatia.travel.data

import org.maplibre.android.geometry.LatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object PoiRepository {

    /**
     * One place entry: a Latin-script name, a Thai name, coordinates in decimal degrees and a
     * category. kind, distanceM and mapboxId default to null, and none of the listed entries sets
     * them.
     */
    data class Poi(
        val name: String,
        val nameTh: String,
        val lat: Double,
        val lon: Double,
        val category: PoiCategory,
        val kind: String? = null,
        val distanceM: Double? = null,
        val mapboxId: String? = null
    ) {
        /**
         * Builds a new LatLng on each call from the stored latitude and longitude, in that order.
         */
        fun getLatLng() = LatLng(lat, lon)
    }

    /**
     * displayName holds the Thai label and icon holds a short lowercase key for each category. The
     * listed entries use only CITY, TEMPLE, NATURE and VIEWPOINT, so getByCategory returns an
     * empty list for the other categories.
     */
    enum class PoiCategory(val displayName: String, val icon: String) {
        CITY("เมือง", "city"),
        TEMPLE("วัด", "temple"),
        NATURE("ธรรมชาติ", "nature"),
        FOOD("ร้านอาหาร", "food"),
        GAS("ปั้มน้ำมัน", "gas"),
        HOTEL("โรงแรม", "hotel"),
        VIEWPOINT("จุดชมวิว", "viewpoint"),
        CONVENIENCE("ร้านสะดวกซื้อ", "convenience"),
        /**
         * PLACE is the one category that getCategories leaves out.
         */
        PLACE("สถานที่", "place")
    }

    // Hardcoded POIs
    private val allPois = listOf(
        // Bangkok
        Poi("Bangkok", "กรุงเทพมหานคร", 13.7563, 100.5018, PoiCategory.CITY),

        Poi("Chiang Mai", "เชียงใหม่", 18.7883, 98.9853, PoiCategory.CITY),
        Poi("Chiang Rai", "เชียงราย", 19.9072, 99.8309, PoiCategory.CITY),
        Poi("Pai", "ปาย", 19.3582, 98.4404, PoiCategory.CITY),
        Poi("Mae Hong Son", "แม่ฮ่องสอน", 19.3013, 97.9687, PoiCategory.CITY),
        Poi("Sukhothai", "สุโขทัย", 17.0056, 99.8264, PoiCategory.CITY),
        Poi("Ayutthaya", "อยุธยา", 14.3532, 100.568, PoiCategory.CITY),
        Poi("Kanchanaburi", "กาญจนบุรี", 14.0228, 99.5328, PoiCategory.CITY),
        Poi("Hua Hin", "หัวหิน", 12.5684, 99.9577, PoiCategory.CITY),
        Poi("Pattaya", "พัทยา", 12.9236, 100.8825, PoiCategory.CITY),
        Poi("Phuket", "ภูเก็ต", 7.8804, 98.3923, PoiCategory.CITY),
        Poi("Krabi", "กระบี่", 8.0863, 98.9063, PoiCategory.CITY),
        Poi("Ko Samui", "เกาะสมุย", 9.5120, 100.0136, PoiCategory.CITY),
        Poi("Ko Tao", "เกาะเต่า", 10.0956, 99.8404, PoiCategory.CITY),
        Poi("Ko Phangan", "เกาะพะงัน", 9.7393, 100.0159, PoiCategory.CITY),
        Poi("Trat", "ตราด", 12.2430, 102.5150, PoiCategory.CITY),

        Poi("Ubon Ratchathani", "อุบลราชธานี", 15.2287, 104.8564, PoiCategory.CITY),
        Poi("Udon Thani", "อุดรธานี", 17.4138, 102.7872, PoiCategory.CITY),
        Poi("Nong Khai", "หนองคาย", 17.8783, 102.7422, PoiCategory.CITY),
        Poi("Nakhon Ratchasima", "นครราชสีมา", 14.9799, 102.0978, PoiCategory.CITY),
        Poi("Lampang", "ลำปาง", 18.2916, 99.4878, PoiCategory.CITY),
        Poi("Nan", "น่าน", 18.7757, 100.7731, PoiCategory.CITY),
        Poi("Phrae", "แพร่", 18.1446, 100.1403, PoiCategory.CITY),
        Poi("Mukdahan", "มุกดาหาร", 16.5436, 104.7206, PoiCategory.CITY),
        Poi("Nakhon Phanom", "นครพนม", 17.4108, 104.7792, PoiCategory.CITY),
        Poi("Sakon Nakhon", "สกลนคร", 17.1547, 104.1345, PoiCategory.CITY),
        Poi("Khon Kaen", "ขอนแก่น", 16.4419, 102.8359, PoiCategory.CITY),
        Poi("Roi Et", "ร้อยเอ็ด", 16.0538, 103.6520, PoiCategory.CITY),
        Poi("Surin", "สุรินทร์", 14.8818, 103.4936, PoiCategory.CITY),
        Poi("Buriram", "บุรีรัมย์", 14.9930, 103.1029, PoiCategory.CITY),
        Poi("Chaiyaphum", "ชัยภูมิ", 15.8068, 102.0315, PoiCategory.CITY),
        Poi("Loei", "เลย", 17.4912, 101.7223, PoiCategory.CITY),
        Poi("Phitsanulok", "พิษณุโลก", 16.8295, 100.2610, PoiCategory.CITY),
        Poi("Tak", "ตาก", 16.8837, 99.1254, PoiCategory.CITY),
        Poi("Mae Sot", "แม่สอด", 16.7161, 98.5737, PoiCategory.CITY),

        // South - ระนอง ชุมพร สุราษฎร์ธานี นครศรีธรรมราช หาดใหญ่ สงขลา ยะลา
        Poi("Ranong", "ระนอง", 9.9528, 98.6083, PoiCategory.CITY),
        Poi("Chumphon", "ชุมพร", 10.4960, 99.1790, PoiCategory.CITY),
        Poi("Surat Thani", "สุราษฎร์ธานี", 9.1347, 99.3331, PoiCategory.CITY),
        Poi("Nakhon Si Thammarat", "นครศรีธรรมราช", 8.4324, 99.9631, PoiCategory.CITY),
        Poi("Hat Yai", "หาดใหญ่", 7.0086, 100.4747, PoiCategory.CITY),
        Poi("Songkhla", "สงขลา", 7.1898, 100.5953, PoiCategory.CITY),
        Poi("Yala", "ยะลา", 6.5413, 101.2813, PoiCategory.CITY),
        Poi("Narathiwat", "นราธิวาส", 6.4256, 101.8253, PoiCategory.CITY),

        // Laos
        Poi("Vientiane", "เวียงจันทน์", 17.9757, 102.6331, PoiCategory.CITY),
        Poi("Luang Prabang", "หลวงพระบาง", 19.8933, 102.1380, PoiCategory.CITY),
        Poi("Vang Vieng", "วังเวียง", 18.9321, 102.4473, PoiCategory.CITY),
        Poi("Pakse", "ปากเซ", 15.1167, 105.7833, PoiCategory.CITY),
        Poi("Savannakhet", "สะหวันนะเขต", 16.5564, 104.7520, PoiCategory.CITY),
        Poi("Thakhek", "ท่าแขก", 17.4083, 104.8300, PoiCategory.CITY),
        Poi("Phonsavan", "พลสวรรค์", 19.4500, 103.2167, PoiCategory.CITY),
        Poi("Luang Namtha", "หลวงน้ำทา", 20.9500, 101.4000, PoiCategory.CITY),
        Poi("Houayxay", "ห้วยทราย", 20.2667, 100.4167, PoiCategory.CITY),
        Poi("Xam Neua", "ซำเหนือ", 20.4167, 104.0500, PoiCategory.CITY),
        Poi("Phongsaly", "พงสาลี", 21.6833, 102.1000, PoiCategory.CITY),
        Poi("Salavan", "สาละวัน", 15.7167, 106.4167, PoiCategory.CITY),
        Poi("Attapeu", "อัตตะปือ", 14.8000, 106.8333, PoiCategory.CITY),
        Poi("Xekong", "เซกอง", 15.3333, 106.7333, PoiCategory.CITY),

        // Temples & Landmarks
        Poi("Wat Phra Kaew", "วัดพระแก้ว", 13.7514, 100.4926, PoiCategory.TEMPLE),
        Poi("Wat Arun", "วัดอรุณ", 13.7437, 100.4889, PoiCategory.TEMPLE),
        Poi("Wat Pho", "วัดโพธิ์", 13.7466, 100.4933, PoiCategory.TEMPLE),
        Poi("Doi Suthep", "ดอยสุเทพ", 18.8048, 98.9216, PoiCategory.TEMPLE),
        Poi("Wat Rong Khun", "วัดร่องขุ่น", 19.8243, 99.7628, PoiCategory.TEMPLE),
        Poi("Wat Phra That Lampang Luang", "วัดพระธาตุลำปางหลวง", 18.2019, 99.5361, PoiCategory.TEMPLE),
        Poi("Wat Phra That Phanom", "วัดพระธาตุพนม", 16.9436, 104.7236, PoiCategory.TEMPLE),
        Poi("That Luang", "พระธาตุหลวง", 17.9758, 102.6140, PoiCategory.TEMPLE),
        Poi("Wat Xieng Thong", "วัดเชียงทอง", 19.8972, 102.1414, PoiCategory.TEMPLE),
        Poi("Pak Ou Caves", "ถ้ำติง", 20.0533, 102.2150, PoiCategory.TEMPLE),

        // Natural
        Poi("Doi Inthanon", "ดอยอินทนนท์", 18.5881, 98.4872, PoiCategory.NATURE),
        Poi("Erawan Falls", "น้ำตกเอราวัณ", 14.3686, 99.1347, PoiCategory.NATURE),
        Poi("Khao Yai", "เขาใหญ่", 14.4390, 101.3720, PoiCategory.NATURE),
        Poi("Similan Islands", "หมู่เกาะสิมิลัน", 8.6500, 97.6500, PoiCategory.NATURE),
        Poi("Phi Phi Islands", "หมู่เกาะพีพี", 7.7407, 98.7784, PoiCategory.NATURE),
        Poi("James Bond Island", "เกาะตาปู", 8.2747, 98.5013, PoiCategory.NATURE),
        Poi("Maya Bay", "อ่าวมาหยา", 7.6788, 98.7686, PoiCategory.NATURE),
        Poi("Thi Lo Su", "น้ำตกทีลอซู", 15.9333, 98.7500, PoiCategory.NATURE),
        Poi("Mekong River View", "จุดชมวิวแม่น้ำโขง", 17.8750, 102.7400, PoiCategory.VIEWPOINT),
        Poi("Pha Taem", "ผาแต้ม", 15.4000, 105.5000, PoiCategory.VIEWPOINT),
        Poi("Pha Chor", "ผาช่อ", 18.4500, 98.7500, PoiCategory.VIEWPOINT),
        Poi("Kuang Si Falls", "น้ำตกกวางสี", 19.7514, 101.9925, PoiCategory.NATURE),
        Poi("Blue Lagoon", "บลูลากูน", 18.9333, 102.4500, PoiCategory.NATURE)
    )

    /**
     * Computes the distance to every entry, keeps those at or under maxKm (the bound is
     * inclusive), and sorts nearest first. From Bangkok's coordinates with the 50 km default, the
     * result begins Bangkok (0 km), Wat Phra Kaew (about 1.1 km), Wat Pho (about 1.4 km) and Wat
     * Arun (about 2.0 km), while Ayutthaya, about 67 km away, is dropped. sortedBy is stable, so
     * equal distances keep list order. A negative maxKm yields an empty list.
     */
    fun findNearby(lat: Double, lon: Double, maxKm: Double = 50.0): List<Poi> {
        // Each entry is paired with its distance so that the filter and the sort reuse one
        // computed value. Only the Poi is returned, and the distance is not copied into distanceM.
        return allPois
            .map { poi -> poi to distanceKm(lat, lon, poi.lat, poi.lon) }
            .filter { it.second <= maxKm }
            .sortedBy { it.second }
            .map { it.first }
    }

    /**
     * Matches by enum identity and keeps the order of the list.
     */
    fun getByCategory(category: PoiCategory): List<Poi> {
        return allPois.filter { it.category == category }
    }

    fun getCategories(): List<PoiCategory> {
        // entries lists the enum constants in declaration order, so the result runs CITY through
        // CONVENIENCE.
        return PoiCategory.entries.filter { it != PoiCategory.PLACE }
    }

    /**
     * Case-insensitive substring search over both names. A null category means any category.
     */
    fun search(query: String, category: PoiCategory? = null): List<Poi> {
        // Trimming makes a whitespace-only query count as empty. For example, "  PAI " becomes
        // "pai", which matches "Pai".
        val lowerQuery = query.lowercase().trim()
        // With neither a query nor a category there is nothing to narrow by, so this returns an
        // empty list rather than the whole list. A blank query together with a category returns
        // every entry in that category.
        if (lowerQuery.isEmpty() && category == null) return emptyList()
        // An entry must pass both the name test and the category test. The Thai name is compared
        // as stored, because Thai script has no letter case.
        return allPois.filter { poi ->
            val matchesName = lowerQuery.isEmpty() ||
                poi.name.lowercase().contains(lowerQuery) ||
                poi.nameTh.contains(lowerQuery)
            val matchesCategory = category == null || poi.category == category
            matchesName && matchesCategory
        }
    }

    /**
     * Haversine great-circle distance on a sphere. The inputs are in degrees and the result is in
     * kilometres.
     */
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371.0 // Earth radius in km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the two points. It stays within 0..1, where 0 means
        // the same point and 1 means opposite points on the sphere.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians. The atan2 form stays accurate for very short
        // distances such as the nearby temples above. For example, a 0.5969° north offset alone
        // gives c ≈ 0.01042 rad, and 6371 × 0.01042 ≈ 66.4 km.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }
}
