/*
 * Runs each handler call once, in the order upload, check, list, download, delete, and prints each
 * result. Every step after the first relies on the object uploaded under full/<name>.
 */
package com.talvovik.AmazonS3;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * The README's example: runs each job once on the file named on the command line, against the
 * s3proxy stand-in that stubs/s3proxy.conf sets up.
 */
public class Example
{
	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		AmazonS3Handler handler = new AmazonS3Handler();
		handler.SetLoggerObject(Logger.getLogger(Example.class));
		handler.SetCredentials("local-access", "local-secret", "backups", "127.0.0.1:8080", 0, "us-east-1", false);
		// Only the file name is used, so the key sits directly under full/ whatever folder the
		// input came from.
		String name = new File(args[0]).getName();
		String key = "full/" + name;
		System.out.println("uploadtoS3: " + handler.uploadtoS3(args[0], key));
		System.out.println("isFileAvailinS3: " + handler.isFileAvailinS3(key));
		// The count includes any objects already under full/, not just this run's upload.
		System.out.println("GetFullBackupCountS3: " + handler.GetFullBackupCountS3("full").getObjectSummaries().size() + " object(s) under full/");
		// The target path is relative to the working directory.
		System.out.println("downloadFromS3: " + handler.downloadFromS3(key, "target/example/" + name));
		System.out.println("deleteFileinS3: " + handler.deleteFileinS3(key));
	}
}
