/*
 * Wraps one string and turns it into Base64 text, back from Base64, or into a Base64 MD5 digest.
 * All three methods read the string given to the constructor and use getBytes() and new String()
 * without a charset, so the platform default charset applies.
 */
package com.welrorix.facturacion.utiles;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodificadorBase64 {

	private String cadenaCodificada;
	
	public static String JUEGO_CARACTERES_UTF="UTF-8";

    public static String JUEGO_CARACTERES_ISO="ISO8859_1";

    public static String JUEGO_CARACTERES_ARABE="ISO-8859-6";

    public static String JUEGO_CARACTERES_RUSO="ISO-8859-5";
	
	public String juegoCaracteres;
	
	public CodificadorBase64(String cadenaCodificar) {
		this.cadenaCodificada=cadenaCodificar;
	}
	
	/**
	 * Leaves the string null, so the methods below need the other constructor.
	 */
	public CodificadorBase64(){
				
	}
	
	public String codifica() throws UnsupportedEncodingException{
		return new String(Base64.encode(cadenaCodificada.getBytes(),Base64.DEFAULT));
	}
	
	public String decodificar() throws UnsupportedEncodingException{
		return new String(Base64.decode(cadenaCodificada.getBytes(),Base64.DEFAULT));
	}

    /**
     * The 16-byte digest encodes to 24 characters, and Base64.DEFAULT ends the output with a line
     * break, which is removed here. If MD5 is unavailable, Md5Encrip supplies the result instead.
     */
    public String getEncodedPassword() {
        String encPassword;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(cadenaCodificada.getBytes());
            encPassword= new String(Base64.encode(md.digest(),Base64.DEFAULT)).replace("\n","");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            encPassword= Md5Encrip.encriptaEnMD5(cadenaCodificada);
        }
        return encPassword;
    }

}
