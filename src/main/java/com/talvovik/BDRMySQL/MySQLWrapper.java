/*
 * Declares a bare holder of public proxy fields, nested as an inner class, so each instance needs
 * an enclosing MySQLWrapper from the empty constructor.
 */
package com.talvovik.BDRMySQL;

/**
 * Holds the details of a partner's cloud proxy, as AmazonS3Handler reads them.
 */
public class MySQLWrapper
{
	public class PartnerProxyDetails
	{
		public boolean m_isProxyAvailable;
		public String m_proxyConfigID;
		public String m_proxyName;
		public int m_proxyPort;
		public String m_proxyType;
		public String m_proxyUserName;
		public String m_proxyPassword;
	}

	public MySQLWrapper()
	{

	}
}
