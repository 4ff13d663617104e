package cn.galritra.baseframe.util.decoration

/**
 * Where [DefaultDecoration] puts its spacing.
 */
enum class DividerOrientation {
    /** Between the rows of a vertical list. */
    VERTICAL,

    /** Between the columns of a horizontal list. */
    HORIZONTAL,

    /** Between both the rows and the columns of a grid. */
    GRID
}
