package app.nav

/** Labels that replace the section titles, by NavDestination.labelIndex; null keeps the title. */
object NavLabels {
    @JvmField
    var overrides: List<String?> = emptyList()
}
