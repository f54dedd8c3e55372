package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Builds paths of the form base/APLICATION_DIRECTORY/subdirectory/file and creates the directories
 * on demand. The base is external storage when it is writable, otherwise "/sdcard".
 */
public class ExternalStorageState {
 
	Activity actividad;
	boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * state is read once, when the object is built, so check() reports the mount state at
     * construction time, not at call time.
     */
    String state = Environment.getExternalStorageState();
    public static String INTERNAL_DIRECTORY = "/sdcard";
    public static String PATH_BACKUP = "backup";
    /**
     * Stays null with the no-argument constructor; the path builders then join the literal text
     * "null" into the path.
     */
    public String APLICATION_DIRECTORY;
    
    /**
     * Constructor general.
     */
    public ExternalStorageState(){
    	
    }
    
    public ExternalStorageState(String directorio){
    	APLICATION_DIRECTORY=directorio;
    }
    /**
     * Checkea si está montada.
     * @return
     */
    public boolean check(){
    	
    	// Only writability is returned. Read-only media yields false, so dameDirectorioBase falls
    	// back to INTERNAL_DIRECTORY.
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    mExternalStorageWriteable = true;
    	    mExternalStorageAvailable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    	    mExternalStorageAvailable = true;
    	    mExternalStorageWriteable = false;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    //  to know is we can neither read nor write
    	    mExternalStorageWriteable = false;
    	    mExternalStorageAvailable = false;
    	}
    	
    	return mExternalStorageWriteable;
    }
    
    /**
     * Genera el output stream..
     * @param nombreFichero
     * @param directorio
     * @return
     * @throws FileNotFoundException
     */
    public FileOutputStream generaOutputStream(String nombreFichero,String directorio) throws FileNotFoundException {
    	FileOutputStream os;
    	
		// The result of mkdirs is ignored. If the directory is missing, the FileOutputStream
		// constructor throws FileNotFoundException. An existing file is truncated.
		File wallpaperDirectory = new File(directorio);
		wallpaperDirectory.mkdirs();
		
    	File outputFile = new File(wallpaperDirectory, nombreFichero);
    	os = new FileOutputStream(outputFile);
    	return os;
    	
    }
    
    /**
     * Crea un directorio.
     * @param directorio
     */
    public void creaDirectorio(String directorio){
    	
    	File wallpaperDirectory = new File(directorio);
		wallpaperDirectory.mkdirs();
    }
    
    /**
     * Borra un directorio.
     * @param directorio
     */
    public void delDirectorio(String directorio){
    	
    	File wallpaperDirectory = new File(directorio);
		// File.delete removes only an empty directory; its false result is discarded.
		wallpaperDirectory.delete();
    }
    
    /**
     * Rename de un directorio.
     * @param oldPath
     * @param newPath
     */
    public static void renameDirectorio(String oldPath, String newPath){
    	
    	File wallpaperDirectory = new File(oldPath);
    	File newFile = new File(newPath);
		// The result of renameTo is discarded, so the caller cannot tell whether the rename
		// happened.
		wallpaperDirectory.renameTo(newFile);
    }
    
    /**
     * Rename de un file.
     * @param oldPath
     * @param newPath
     */
    public static boolean renameDirectorioFile(File oldPath, File newPath){
    	
    	File wallpaperDirectory = oldPath;
    	File newFile = newPath;
		// Returns false when the rename does not happen, e.g. the source is missing.
		return wallpaperDirectory.renameTo(newFile);
    }
    
    
    /**
     * Obtiene el directorio base.
     * @return
     */
    public String dameDirectorioBase(){
    	
    	if(check()){
    		return Environment.getExternalStorageDirectory().getAbsolutePath();
    	}else{
    		return INTERNAL_DIRECTORY;
    	}
    }
    
    /**
     * Comprueba si está presente el directorio.
     * @param directorio
     * @return
     */
    public boolean isPresentString(String directorio){
    	
    	File directorioToFind = new File(directorio);
    	
    	return directorioToFind.exists();
    }
    
    
    /**
     * Comprueba si está presente el directorio.
     * @param directorio
     * @return
     */
    public boolean isPresentFile(File directorio){
    	
    	return directorio.exists();
    }
    
    
    /**
     * Dame el path del directorio.
     * @param nombreFichero
     * @param subdirectorio
     * @return
     */
    public String getPath(String nombreFichero,String subdirectorio){
    	// Example: base "/storage/emulated/0", APLICATION_DIRECTORY "Fact", subdirectorio "pdf"
    	// and nombreFichero "a.pdf" give "/storage/emulated/0/Fact/pdf/a.pdf". Both directory
    	// levels are created if absent.
    	String directorio =  dameDirectorioBase();
    	directorio = directorio + File.separator + APLICATION_DIRECTORY;
    	
    	if(!isPresentString(directorio)){
    		creaDirectorio(directorio);
    	}
    	
    	directorio =  dameDirectorioBase();
    	directorio = directorio + File.separator + APLICATION_DIRECTORY+ File.separator +subdirectorio;
    	
    	
    	if(!isPresentString(directorio)){
    		creaDirectorio(directorio);
    	}
    	
    	 return directorio + File.separator +nombreFichero;
    }
    
    /**
     * Dame el path del directorio para el backup.
     * @param nombreFichero
     * @return
     */
    public String getPathBackup(String nombreFichero){
    	// Same layout as getPath, with the fixed subdirectory PATH_BACKUP.
    	String directorio =  dameDirectorioBase();
    	directorio = directorio + File.separator + APLICATION_DIRECTORY+ File.separator +PATH_BACKUP;
    	
    	
    	if(!isPresentString(directorio)){
    		creaDirectorio(directorio);
    	}
    	
    	
    	directorio =  dameDirectorioBase();
    	directorio = directorio + File.separator + APLICATION_DIRECTORY+ File.separator +PATH_BACKUP;
    	
    	
    	if(!isPresentString(directorio)){
    		creaDirectorio(directorio);
    	}
    	
    	 return directorio + File.separator +nombreFichero;
    }
    
    
    /**
     * Crea solamente el path del directorio.
     * @param subdirectorio
     * @return
     */
    public boolean createPath(String subdirectorio){
    	String directorio =  dameDirectorioBase();
    	directorio = directorio + File.separator + APLICATION_DIRECTORY;
    	
    	if(!isPresentString(directorio)){
    		creaDirectorio(directorio);
    	}
    	
    	directorio =  dameDirectorioBase();
    	directorio = directorio + File.separator + APLICATION_DIRECTORY+ File.separator +subdirectorio;
    	
    	
    	// Returns true only when the subdirectory did not exist before. It does not confirm that
    	// mkdirs succeeded.
    	if(!isPresentString(directorio)){
    		creaDirectorio(directorio);
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Dame el path del subdirectorio sin crearlo.
     * @param subdirectorio
     * @return
     */
    public String getPathWithoutCreate(String subdirectorio){
    	// Creates nothing and does not check whether the path exists.
    	String directorio =  dameDirectorioBase();
    	
    	return directorio + File.separator + APLICATION_DIRECTORY+ File.separator +subdirectorio;
    }
}
