/*
 * STAND-IN FOR com.pdfjet.RGB, the named-colour class of older PDFjet releases, which the served pdfjet 5.75
 * (com.hynnet) no longer has (it has com.pdfjet.Color with packed int constants instead). Not PDFjet's code.
 * Only the colours that ConfiguracionFactura and PersonalizacionTextos read, as double[] {r, g, b} in 0..255
 * (the code turns them into Android colours with Color.rgb((int) X[0], (int) X[1], (int) X[2]), beside literal
 * 0..255 colours). The values are those of the same names in pdfjet 5.75's com.pdfjet.Color.
 */
package com.pdfjet;

public class RGB {
	public static final double[] BLACK = { 0, 0, 0 };
	public static final double[] RED = { 255, 0, 0 };
	public static final double[] OLD_GLORY_RED = { 178, 34, 52 };
	public static final double[] BLUE = { 0, 0, 255 };
	public static final double[] OLD_GLORY_BLUE = { 60, 59, 110 };
	public static final double[] GREEN = { 0, 128, 0 };
	public static final double[] MAGENTA = { 255, 0, 255 };
	public static final double[] GREY = { 128, 128, 128 };
}
