package com.welrorix.facturacion.fileExplorer;

/**
 * Mode values are plain ints, and 0 and 1 are the only ones defined.
 */
public class SelectionMode {
	
	// Diferentes modos de selección
	
	public static final int MODE_CREATE = 0; // Seleccionar un fichero que no exista para crear uno nuevo
	public static final int MODE_OPEN   = 1; // Seleccionar un fichero existente para leerlo
	
}
