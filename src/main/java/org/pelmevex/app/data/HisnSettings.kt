package org.pelmevex.app.data

/** قيمة إعدادات واحدة. */
data class HisnSettings(
    val autoLockSeconds: Int = 60,
    val lockOnScreenOff: Boolean = true,
    val clipboardClearSeconds: Int = 30,
    val hidePasswords: Boolean = true,
    val blockScreenshots: Boolean = false,
    val theme: ThemeMode = ThemeMode.System,
    val language: String = "system",
    val biometricUnlock: Boolean = false,
    /** هل يبحث البحث الشامل في سلة المهملات كذلك؟ */
    val searchIncludesRecycleBin: Boolean = false,
    /** اسم هذا الجهاز كما يظهر للأجهزة الأخرى في المزامنة. */
    val deviceName: String = "",
    /** مزامنة تلقائية بعد فتح القبو. */
    val syncAfterUnlock: Boolean = false,
    /** اقتراح الحفظ عند إكمال إدخال جديد في نماذج التطبيقات. */
    val offerSave: Boolean = true,
)
