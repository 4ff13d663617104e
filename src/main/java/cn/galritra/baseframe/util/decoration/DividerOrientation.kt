package cn.galritra.baseframe.util.decoration

/**
 * Where [DefaultDecoration] puts its spacing.
 */
enum class DividerOrientation {
    /** Between both the rows and the columns of a grid. */
    GRID
}
