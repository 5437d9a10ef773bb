/*
 * Wraps access to an S3-compatible object store so files can be uploaded, downloaded, deleted,
 * checked for existence and listed under a prefix. SetCredentials fills static fields, so every
 * instance shares the last values set, and it must run before the other methods; SetLoggerObject
 * must also run first, because every operation logs. Upload, download and delete use the JetS3t
 * RestS3Service, which picks up endpoint and proxy settings that setS3Endpoint writes into the
 * JetS3t properties. Existence checks and listing build an AWS SDK client and configure it
 * directly. The proxy holder is per instance and is created by SetCredentials, so SetProxyDetails
 * must come after it.
 */
package com.talvovik.AmazonS3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

public class AmazonS3Handler
{
	/**
	 * These fields are static, so a SetCredentials call on any instance changes the values seen by
	 * every other instance.
	 */
	private static String acessKey;
	private static String secretKey;
	private static String bucket;
	private static AWSCredentials awsCredentials;
	private static String bucketName;
	private static String cloudEndPoint;
	/**
	 * A value of 1 keeps the library's default endpoint; any other value makes each operation
	 * route to cloudEndPoint.
	 */
	private static int isS3Enabled;
	private static Logger m_log4j;
	private static String m_region;
	private static boolean m_useSSL;

    // CLoud Proxy Details
    private MySQLWrapper.PartnerProxyDetails  m_proxyDetails;
    
	
	/**
	 * If the JetS3t credentials cannot be built, the error is only printed and awsCredentials
	 * keeps its previous value, which is null on the first call.
	 */
	public void SetCredentials(String acssKey,String scrtKey,String bukName,String endPoint,int S3Enabled,String region,boolean useSSL)
	{
		acessKey = acssKey;
		secretKey = scrtKey;
		bucket = bukName;
		cloudEndPoint = endPoint;
		isS3Enabled = S3Enabled;
		try
		{
			awsCredentials =new AWSCredentials(acessKey,secretKey);
		}
		catch (Throwable ex)
		{
			System.out.println("@@@@@@@@@@@@@@CATCH EXCEPTION@@@@@@@@@@@@@@@@@@@@@ :: "+ex.getMessage()+" :: "+ex.toString()+"::"+ex.getStackTrace());
			ex.printStackTrace();
		}
		// A null bukName throws here, after the earlier fields have already been overwritten.
		bucketName = bucket.trim();
		
		m_region = region;
		m_useSSL = useSSL;
		
		// A fresh, empty proxy holder replaces any copied details, so proxy settings applied
		// before a later SetCredentials call are lost.
		m_proxyDetails = (new MySQLWrapper()).new PartnerProxyDetails();
	}
	public void SetLoggerObject(Logger _log4j)
	{
		m_log4j = _log4j;
	}
	/*
	 * This function is used to set the End Point to S3 Service Objects
	 */
	private void setS3Endpoint(String endpoint){
		// An empty endpoint leaves the JetS3t properties untouched, including proxy settings.
		if(!endpoint.isEmpty()){
			// RestS3Service reads the properties stored under this standard file name, so values
			// written here affect every service object built afterwards.
			Jets3tProperties props = Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME);		
			if(endpoint.contains(":")){//Provide IP:PortNum
				int pos = endpoint.indexOf(':');
				String portNum = endpoint.substring(pos + 1);
				String ipFromEndPoint = endpoint.substring(0, pos);
				System.out.println("EndPoint::" + endpoint + "\nIP::" + ipFromEndPoint + "\nPort num::" + portNum);
				props.setProperty("s3service.s3-endpoint", ipFromEndPoint);
				props.setProperty("s3service.s3-endpoint-http-port", portNum);
				props.setProperty("s3service.enable-storage-classes", "false");
				props.setProperty("s3service.disable-dns-buckets", "true");
				props.setProperty("s3service.https-only", "false");				
			}else{
				props.setProperty("s3service.s3-endpoint",endpoint);
			}
			
			// The proxy is applied only on this path, which callers reach only when isS3Enabled is
			// not 1 and the endpoint is non-empty.
			if(m_proxyDetails.m_isProxyAvailable)
			{
				m_log4j.info("PortNum::"+m_proxyDetails.m_proxyPort+"::InString::"+String.valueOf(m_proxyDetails.m_proxyPort));
				
				 props.setProperty("httpclient.proxy-autodetect", "false");
				 props.setProperty("httpclient.proxy-host", m_proxyDetails.m_proxyName);
				 props.setProperty("httpclient.proxy-port", String.valueOf(m_proxyDetails.m_proxyPort));
				 props.setProperty("httpclient.proxy-user", m_proxyDetails.m_proxyUserName);
				 props.setProperty("httpclient.proxy-password", m_proxyDetails.m_proxyPassword);
			}
		}
	}
	
	/**
	 * Copies each field into the holder created by SetCredentials, which must already have run or
	 * the holder is null.
	 */
	public void SetProxyDetails(MySQLWrapper.PartnerProxyDetails _proxyDetails)
	{
		 m_proxyDetails.m_isProxyAvailable = _proxyDetails.m_isProxyAvailable;
		 m_proxyDetails.m_proxyConfigID = _proxyDetails.m_proxyConfigID;
		 m_proxyDetails.m_proxyName = _proxyDetails.m_proxyName;
		 m_proxyDetails.m_proxyPort = _proxyDetails.m_proxyPort;
		 m_proxyDetails.m_proxyType = _proxyDetails.m_proxyType;
		 m_proxyDetails.m_proxyUserName = _proxyDetails.m_proxyUserName;
		 m_proxyDetails.m_proxyPassword = _proxyDetails.m_proxyPassword;
	}
	
	public AmazonS3Handler()
	{
		
	}
	/**
	 * Returns true only when putObject succeeds. Every earlier failure is logged and yields false.
	 */
	public boolean uploadtoS3(String fileToUpload,String s3UploadPath)
	{
		S3Service s3Service = null;
		
		m_log4j.info("endpoint::"+cloudEndPoint+"::isS3Enabled::"+isS3Enabled);
		if(isS3Enabled != 1){
			// Set EndPoint for S3 Service
			m_log4j.info("Going to set endpoint::"+cloudEndPoint);
			setS3Endpoint(cloudEndPoint);
		}
		
		try
		{
			// The service is built after setS3Endpoint so that it reads the endpoint and proxy
			// properties just written.
			s3Service=new RestS3Service(awsCredentials);
		}
		catch (Throwable t)
		{
			m_log4j.error("Error thrown while initializing RestS3Service::"+t.getMessage());
			m_log4j.error(t.getStackTrace());
			return false;
		}
		
		// The bucket is described by name only; no lookup happens before the put.
		S3Bucket uploadBuck=new S3Bucket();
		m_log4j.info("Buck Name::"+bucketName);
		uploadBuck.setName(bucketName.trim());
		File fileData=new File(fileToUpload);
		S3Object fileObject = null;
		try
		{
			// The File constructor reads and hashes the file, which is why it can throw
			// NoSuchAlgorithmException or IOException. A missing file returns false here.
			fileObject=new S3Object(fileData);
		}
		catch (NoSuchAlgorithmException e)
		{
			m_log4j.error("NoSuchAlgorithmException:Error thrown while initializing S3Object:"+fileToUpload+"::"+e.getMessage());
			m_log4j.error(e.getStackTrace());
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			m_log4j.error("IOException:Error thrown while initializing S3Object:"+fileToUpload+"::"+e.getMessage());
			m_log4j.error(e.getStackTrace());
			e.printStackTrace();
			return false;
		}
		catch (Throwable t)
		{
			m_log4j.error("Throwable:Error thrown while initializing S3Object:"+fileToUpload+"::"+t.getMessage());
			m_log4j.error(t.getStackTrace());
			t.printStackTrace();
			return false;
		}
		// The key is the full object path inside the bucket, for example "backups/db.zip".
		fileObject.setKey(s3UploadPath);
		
		try
		{
			s3Service.putObject(uploadBuck,fileObject);
			return true;
		}
		catch (S3ServiceException e)
		{
			m_log4j.error("S3ServiceException thrown while putObject:"+s3UploadPath+"::"+e.getMessage());
			m_log4j.error(e.getStackTrace());
			e.printStackTrace();
			e.printStackTrace();
			return false;
		}
		catch (Throwable t)
		{
			m_log4j.error("Throwable thrown while putObject:"+s3UploadPath+"::"+t.getMessage());
			m_log4j.error(t.getStackTrace());
			return false;
		}
	}
	/**
	 * Fetches the object, creates the parent directory if needed, then streams the data into
	 * downloadToPath. It returns false on any failure it catches.
	 */
	public boolean downloadFromS3(String s3PathtoDownload,String downloadToPath) 
	{
		m_log4j.info("Inside downloadFromS3 function");
		S3Service s3Service=null;
		m_log4j.info("endpoint::"+cloudEndPoint+"::isS3Enabled::"+isS3Enabled);
		if(isS3Enabled != 1){
			// Set EndPoint for S3 Service
			m_log4j.info("Going to set endpoint::"+cloudEndPoint);
			setS3Endpoint(cloudEndPoint);
		}
		m_log4j.info("set endpoint::"+cloudEndPoint+"::set success");
		// Unlike uploadtoS3, a failure while constructing the service is not caught and reaches
		// the caller.
		s3Service=new RestS3Service(awsCredentials);
		
		S3Object s3downloadObj=new S3Object();
		try
		{
			m_log4j.info("Going to call getObject from bucket::"+bucketName+"::s3PathtoDownload::"+s3PathtoDownload);
			s3downloadObj=s3Service.getObject(bucketName,s3PathtoDownload);
		}
		catch (S3ServiceException e)
		{
			m_log4j.error("S3ServiceException thrown while getObject:"+s3PathtoDownload+"::"+e.getMessage());
			m_log4j.error(e.getStackTrace());
		    e.printStackTrace();
		    return false;
		}
		// The object is copied in 1024-byte chunks until read returns -1.
		byte[] buffer= new byte[1024];
		InputStream in=null;
		try
		{
			in=s3downloadObj.getDataInputStream();
		}
		catch (ServiceException e)
		{
			m_log4j.error("ServiceException thrown while getDataInputStream::"+e.getMessage());
			m_log4j.error(e.getStackTrace());
			e.printStackTrace();
			return false;
		}
		// For "/data/out/f.bin" the directory is "/data/out"; for a bare "f.bin" it is the working
		// directory.
		File dirPath = new File(downloadToPath).getAbsoluteFile().getParentFile();
		// A failed mkdirs is only logged; the FileOutputStream open below then fails and the
		// method returns false.
		if (!dirPath.exists())
		{
			try
			{
				dirPath.mkdirs();
			}
			catch (Throwable t)
			{
				m_log4j.error("Throwable thrown while mkdirs::"+t.getMessage());
				m_log4j.error(t.getStackTrace());
				t.printStackTrace();	
			}
		}
		OutputStream out=null;
		try
		{
			// An existing file at this path is truncated and overwritten.
			out=new FileOutputStream(downloadToPath);
		}
		catch (FileNotFoundException e)
		{
			m_log4j.error("FileNotFoundException thrown while initializing FileOutputStream:"+downloadToPath+":"+e.getMessage());
			m_log4j.error(e.getStackTrace());
			
			e.printStackTrace();
			try
			{
				// The input stream is closed here because the finally block below only runs once
				// the copy loop has started.
				in.close();
			}
			catch (IOException ex)
			{
				m_log4j.error("IOException thrown while in.close()::"+ex.getMessage());
			}
			return false;
		}
		
		int len;
		try
		{
			while((len=in.read(buffer))!=-1)
			{
				out.write(buffer, 0, len);
			}
		}
		catch (IOException e)
		{
			m_log4j.error("IOException thrown while write::"+e.getMessage());
			m_log4j.error(e.getStackTrace());
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on the failed copy too, so the output file and the download stream are closed.
			if(out!=null)
			{
				try
				{
					
					out.close();
					in.close();
				}
				catch (IOException e)
				{
					m_log4j.error("IOException thrown while out.close()::"+e.getMessage());
					m_log4j.error(e.getStackTrace());
					e.printStackTrace();		
				}
			}
		}
		
		// Reached only after the full copy has finished and the finally block has run.
		return true;
	}
	
	/**
	 * A false result means either that the object is absent or that the check itself failed; both
	 * are logged differently but look the same to the caller.
	 */
	public boolean isFileAvailinS3(String objectKey){
		
		m_log4j.info("Inside isFileAvailable in S3 function..FileName::"+objectKey);
		boolean status = false;
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(acessKey, secretKey);
		
		// This default client is used only when isS3Enabled is 1; otherwise it is replaced below.
		AmazonS3 s3client = new AmazonS3Client(awsCredentials);
		
		m_log4j.info("endpoint::"+cloudEndPoint+"::isS3Enabled::"+isS3Enabled);
		
		if(isS3Enabled != 1){
			ClientConfiguration clientConfig = new ClientConfiguration();
			
			if(m_proxyDetails.m_isProxyAvailable)
			{
				clientConfig.setProxyHost(m_proxyDetails.m_proxyName);
				clientConfig.setProxyPort(m_proxyDetails.m_proxyPort);
				clientConfig.setProxyUsername(m_proxyDetails.m_proxyUserName);
				clientConfig.setProxyPassword(m_proxyDetails.m_proxyPassword);
			}
			
			if(!m_useSSL)
			{
				clientConfig.withProtocol(Protocol.HTTP);
			}
			
			// The endpoint and region come from SetCredentials. When SSL is off, the protocol
			// switches to HTTP.
			AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
					.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(cloudEndPoint,m_region)).withClientConfiguration(clientConfig);
			
			// The unused default client is shut down before being replaced, so its resources are
			// released.
			s3client.shutdown();
			s3client = s3ClientBuilder.build();					
		}
		
		
		
		
		try{
			// Any exception is logged and leaves status false.
			status =  s3client.doesObjectExist(bucketName, objectKey);
		}
		catch (Throwable th)
		{
			m_log4j.error("Error while performing doesObjectExists::"+th.getMessage());
			m_log4j.error(th.fillInStackTrace());
		}
		// The client is shut down after every check, so each call builds a new one.
		s3client.shutdown();
		return status;
	}
	/*
	 *	This function is used to delete file in S3. 
	 */
	public boolean deleteFileinS3(String objectKey)
	{
		// Returns true when deleteObject completes without a ServiceException and false after one.
		// Other exceptions reach the caller.
		m_log4j.info("Inside deleteFileinS3 in S3 function..FileName::"+objectKey);
		S3Service s3Service=null;
		m_log4j.info("endpoint::"+cloudEndPoint+"::isS3Enabled::"+isS3Enabled);
		if(isS3Enabled != 1){
			// Set EndPoint for S3 Service
			m_log4j.info("Going to set endpoint::"+cloudEndPoint);
			setS3Endpoint(cloudEndPoint);
		}
		m_log4j.info("set endpoint::"+cloudEndPoint+"::set success");
		s3Service=new RestS3Service(awsCredentials);		
		try{
			m_log4j.info("Going to call deleteObject");
			s3Service.deleteObject(bucketName, objectKey);
			return true;
		}
		catch(ServiceException ex)
		{
			m_log4j.error("ServiceException:Error while performing deleteObject::" + ex.getMessage());
			m_log4j.error(ex.getStackTrace().toString());
		}
		return false;
	}
	
	/**
	 * Lists one level beneath path using "/" as the delimiter, so the returned listing groups
	 * deeper keys into common prefixes. Errors from listObjects are not caught.
	 */
	public ObjectListing GetFullBackupCountS3(String path)
	{
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(acessKey, secretKey);
		ClientConfiguration clientConfig = new ClientConfiguration();
		if(isS3Enabled != 1 && !m_useSSL)
		{
			clientConfig.withProtocol(Protocol.HTTP);
		}
		AmazonS3 s3client = new AmazonS3Client(awsCredentials, clientConfig);
		m_log4j.info("endpoint::"+cloudEndPoint+"::isS3Enabled::"+isS3Enabled);
		
		// Unlike the other methods, this one applies no proxy setting; only the endpoint and, when
		// SSL is off, the protocol change.
		if(isS3Enabled != 1)
		{
			m_log4j.info("Going to set endpoint::"+cloudEndPoint);
			
			// With an empty endpoint the client keeps its default endpoint even in custom mode.
			if(!cloudEndPoint.isEmpty())
			{
				s3client.setEndpoint(cloudEndPoint);
			}
		}
		
		
		String StrDelimiter = "/"; 
		// "full" becomes "full/", so the keys "full/a/x" and "full/b/y" yield the common prefixes
		// "full/a/" and "full/b/".
		if(!path.endsWith(StrDelimiter))
			path += StrDelimiter;
		
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                .withBucketName(bucketName)
                .withPrefix(path)
                .withDelimiter(StrDelimiter);

        // A single listObjects call returns one page of results, so a caller with many entries
        // must check whether the listing is truncated.
        return s3client.listObjects(listObjectsRequest);
                
	}
}
