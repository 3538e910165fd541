/*
 * Converts a PKCS12 keystore into a new JKS keystore file from the command line. Arguments and the
 * output path are checked before any input is read. The whole source is loaded into memory, and
 * each alias is copied into an empty in-memory JKS store. The destination file is written only
 * after every entry has been copied. Usage and existing-file cases exit with status 0, and every
 * other failure exits with status 1.
 */
package com.midadex.PKCS12ToJKS;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;

// This routine takes a PKCS12 keystore file and converts it into a JKS keystore file.
// NOTES:
//   - This code can not handle keystores that are protected with an empty string as the
//     passphrase.
//
// Suggested usage: javac convert.java
//                  java convert <sourcefile> <sourcepassphrase> <destfile> <destpassphrase>


public class convert {

  public static void main(String[] args) {
  
	// add Sun's JSSE implementation to Java
    Security.addProvider(new Provider());

    // check number of arguments
    if (args.length<4) {
      System.out.println("Usage: convert <sourcefile> <sourcepassphrase> <destfile> <destpassphrase>\n");
      // Status 0 is the same code a completed conversion returns, so callers cannot tell this case
      // apart by exit code alone.
      System.exit(0);
    }

    // check that the request is not going to overwrite an existing file
    File outFile=new File(args[2]);
    // This check runs before the input is opened, so an existing destination stops the run without
    // touching either keystore.
    if (outFile.exists()) {
      System.out.println("Output file (" + args[2] +
                         ") already exists, not overwriting.");
      System.exit(0);
    }

    // open up an input stream attached to the file passed in in args.
    // this will be used later to actually load the keystore.
    FileInputStream fis=null;
    try {
      fis=new FileInputStream(args[0]);
    } catch (Exception e) {
      System.out.println("Unable to access input file (" + args[0] + "): " + e);
      System.exit(1);
    }                       

    // get a PKCS12-specific KeyStore object
    KeyStore pkcs12KS=null;
    try {
	  pkcs12KS=KeyStore.getInstance("PKCS12");
    } catch (Exception e) {
      System.out.println("Unable to initialize PKCS12 code; check that JSSE is installed: " + e);
      System.exit(1);
    }

	// Only the first four arguments are used, and any extra ones are ignored.
	char[] sourcePassword=args[1].toCharArray();
    char[] destPassword=args[3].toCharArray();

	// an empty set of passwords or passphrases (source or dest) is not acceptable for now.
    if (sourcePassword.length==0) {
      System.out.println("This implementation is unable to load a PKCS12 file with an empty passphrase.");
	  System.exit(1);
	}

    if (destPassword.length==0) {
      System.out.println("This implementation is unable to create a JKS file with an empty passphrase.");
	  System.exit(1);
	}

    // actually attempt to load the keystore.  this can fail if the
    // input keystore's passphrase was wrong or if the input stream
    // was unable to be connected (which would've caused a crash
    // before), or in any other exceptional cases.
    try {
      pkcs12KS.load(fis,sourcePassword);
      fis.close();
    } catch (Exception e) {
      System.out.println("Error occurred in loading the input PKCS12 file (" + 
	                     args[0] + "): " + e);
	  System.exit(1);
    }

    // get a JKS-specific releationship to the in-memory KeyStore object
    KeyStore jksKS=null;
    try {
	  jksKS=KeyStore.getInstance("JKS");
    } catch (Exception e) {
      System.out.println("Unable to initialize JKS code; check that JSSE is installed: " + e);
      System.exit(1);
    }

    // tell the empty KeyStore that it is now ready for use
    try {
      // A KeyStore must be loaded before entries can be set on it, and loading from a null stream
      // starts it empty.
      jksKS.load(null,null);
	} catch (Exception e) {
      System.out.println("Error occurred in creating the in-memory JKS KeyStore: " + e);
	  System.exit(1);
	}

    // iterate through all the aliases in the pkcs12 keystore and clone them into the jks keystore
	try {
      Enumeration aliases=pkcs12KS.aliases();
      while (aliases.hasMoreElements()) {
  	    String alias=(String)aliases.nextElement();

		// if this entry is a certificate (trusted or CA), then copy it directly to the jks keystore
	    if (pkcs12KS.isCertificateEntry(alias)) { 
		  System.out.println("importing certificate " + alias);
		  jksKS.setCertificateEntry(alias,pkcs12KS.getCertificate(alias));
		}

		// if this entry is a key pair, read it and encrypt it using the passphrase for
		// the destination keystore.  then write it into the destination keystore.
		if (pkcs12KS.isKeyEntry(alias)) {
		  System.out.println("importing key " + alias);
		  jksKS.setKeyEntry(alias,pkcs12KS.getKey(alias,sourcePassword),destPassword,
                            pkcs12KS.getCertificateChain(alias));
		}

	 }
    } catch (Exception e) {
      // Any failure on any alias ends the program before the output file is created, so no partial
      // JKS file is left behind.
      System.out.println("An exception was thrown in the copying keys: " + e);
	  System.exit(1);
    }

    // create an output stream that writes into the destination file specified in args
	try {
      // The destination file is first created here, only after every entry has been copied in
      // memory.
      FileOutputStream fos=new FileOutputStream(args[2]);
      jksKS.store(fos,destPassword);
      fos.close();
    } catch(Exception e) {
      System.out.println("An exception occurred during JKS KeyStore output: " + e);
	  System.exit(1);
    }

  }

}
