/*
 * Converts a page format such as 210x297, read as millimetres, into points at 72 per inch.
 * to72Inch parses it with fetchWidthAndHight, converts each side through to72InchValue and joins
 * them again with an x.
 */
package demo

class PrinterUtil {

    /**
     * Determines and fetches the printer format's width and hight
     */
    static Map fetchWidthAndHight(final String pageFormat) {
        Map widthAndHeight = null
        if (pageFormat) {
            String[] tokens = pageFormat.split("x").grep { it.trim() }
            // Anything but exactly two non-blank parts, such as 210x297x5, yields null.
            if (tokens.size() == 2) {
                try {
                    BigDecimal width = tokens[0].toBigDecimal()
                    BigDecimal height = tokens[1].toBigDecimal()
                    widthAndHeight = [width: width, height: height]
                } catch (final NumberFormatException e) {
                    // non-numeric format: result stays null
                }
            }
        }
        return widthAndHeight
    }

    static String to72Inch(final String pageFormat) {
        BigDecimal width = null
        BigDecimal height = null

        Map widthAndHeight = PrinterUtil.fetchWidthAndHight(pageFormat)
        if (widthAndHeight) {
            width = PrinterUtil.to72InchValue(widthAndHeight.width)
            height = PrinterUtil.to72InchValue(widthAndHeight.height)
        }
        width != null && height != null ? "${width}x${height}" : null

    }

    static BigDecimal to72InchValue(BigDecimal mm) {
        // Rounds to two decimals: 210 gives 595.2756 points, 59528 after rounding, so 595.28;
        // 210x297 becomes 595.28x841.89.
        Math.round(((mm / 25.4) * 72) * 100) / 100
    }
}
