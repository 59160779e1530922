/*
 * Holds a fixed set of X.509 certificates built once at class load from two embedded PEM blocks.
 * Each block goes through parsePem and is added only when parsing succeeded, so a block that fails
 * to parse leaves the set smaller instead of stopping class loading. getCertificates hands the
 * same static set to every caller.
 */
package com.zaldarel.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class CertificateStore
{
	/**
	 * Certificate equality compares the encoded form, so adding an identical certificate a second
	 * time keeps a single entry.
	 */
	private static final Set<X509Certificate> certificates = new HashSet<X509Certificate>();

	static {
		String firstPem =
				"-----BEGIN CERTIFICATE-----\n" +
				"MIIF6jCCA9KgAwIBAgIJAL6WCWrz8TDOMA0GCSqGSIb3DQEBCwUAMIGBMQswCQYD\n" +
				"VQQGEwJDQTEZMBcGA1UECAwQQnJpdGlzaCBDb2x1bWJpYTEZMBcGA1UECgwQVElQ\n" +
				"QVMgVGVjaG5vbG9neTEkMCIGA1UECwwbVElQQVMgQ2VydGlmaWNhdGUgQXV0aG9y\n" +
				"aXR5MRYwFAYDVQQDDA1USVBBUyBSb290IENBMB4XDTE3MDIwOTIwMzUyOFoXDTM3\n" +
				"MDIwNDIwMzUyOFowgYExCzAJBgNVBAYTAkNBMRkwFwYDVQQIDBBCcml0aXNoIENv\n" +
				"bHVtYmlhMRkwFwYDVQQKDBBUSVBBUyBUZWNobm9sb2d5MSQwIgYDVQQLDBtUSVBB\n" +
				"UyBDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxFjAUBgNVBAMMDVRJUEFTIFJvb3QgQ0Ew\n" +
				"ggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDUQKNk7kORnQEDQGju+Fz6\n" +
				"n2DRt+3/WaAJRRNVY/wEIOiwcYMg5K+JlFwKFD7d7bPeMuhCtrwlEcg/+MuyvXGp\n" +
				"+aJhV0OkvBHUMCeQZAAz4ZzkLXkPgFb3103Qlw/gUtM/KTL4/ckIp32m6wutTBEw\n" +
				"FSNSpgnQm14gAL99JVhs1Tl5nTFdNPQ/idsv+YVF2omvcnMiGmxRvgsIPtf7sM9A\n" +
				"UlqyMvYEjaQfvxSiPg9CovEyRNiLSpjlWUgod6jqbnLdm138cufvpTkW/2TImDAu\n" +
				"cDlZH2kBsE2VQ9XpOc9ktAsJR77QL8XA6R5p2N7oHWABra0i38rVRTLIhRk6YBcZ\n" +
				"3PpudiBkx8oGD2+5QkAt8V6iOTLw1FcrfrW6WK+a8WsrfDAcpaGrtg2jHMhTOBYf\n" +
				"4ecdVrIy51/cElWhTqfk8K69BfOvJThOmNykSzJZ+asljz/IceJw6Red7ndBNSvR\n" +
				"po44LwXJM0n3uWmipLaZ14edgc1nN5mAqNDZLWtkjxnfhU7Qa5C9+cizzVJrRD3D\n" +
				"akLq5BjCHGpTXKWuPiDZW2INGEnE97NkjvtoJLq5sEZAQbZJXpsoRcZwdlaHrl2h\n" +
				"gLftt73ZQGV9J/0AOj/3EFFfiDkoInTJOq0QfHzz9JbBrGWIlkAnbBQw8MzcbycB\n" +
				"vAuZHweoqOPopr6itBnk7wIDAQABo2MwYTAdBgNVHQ4EFgQU8SH3xiCO/xSeolv5\n" +
				"+uvS22DMljAwHwYDVR0jBBgwFoAU8SH3xiCO/xSeolv5+uvS22DMljAwDwYDVR0T\n" +
				"AQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwDQYJKoZIhvcNAQELBQADggIBAMS2\n" +
				"uMHhyYCb982oyLtCqU8zSxqPH5aRePQnUaIIGfIF/3Tl2yKPw2dlZK7bDa7eGQwx\n" +
				"aJ9Wjl/7VWJIvcv+WMEz16bZKlDJniks8O7yxLtSktFdZnKTqqOc/Tn1Ju/yPSm0\n" +
				"a7NX1tvbEhn1zB+Py22hLiR0Kr4sK3K0g3KpR/dwWI2IS1PdLuZlFOvDGrGgAQGP\n" +
				"3h07A2/nrtrkAWNCam30Yhxlphi8qGu1yS9SxaNY1Rp3SCoQHoxREsJikJPOabVH\n" +
				"iyezS/q9H5LqbdqCSOqsu+X0UeRJ48EjVqXhOLMuAvTA5OiuPP3h01YRWjl7SzhU\n" +
				"z8OLWK8axQAjV+Eswn7vIlsv/u2w97iSBG3d6khkKrRDj8FlLuXB5FOLRafEIpll\n" +
				"w4IQadOa0rq7feCt0cIKKaVto42ht27yV23MQMLFkL546IbBHOQlKUYo3ZnBZNoV\n" +
				"u+LD2OhsWca7WUb6PPuvPS5FP60UWHUQ2JqSiMZSaJ0D33NB+BuF73ZvpCNoVHg7\n" +
				"2f+Yku2oINURWUuuGuZAKoMARYrEn11WffLgH4SMNW5f3d3tMdGmijSFoNbxGsZS\n" +
				"RdUEbb4Dqy0ZqjVVGeKDK/DfYhC5VAiLIMWEjsU5+6PddnAprT/QADuf5jDF4/eu\n" +
				"r2j6tgP5/BF6qfKrB2BpnOLN0lumlisZhbj3U6KR\n" +
				"-----END CERTIFICATE-----";
		
		// parsePem returns null on any failure, which is why the add is guarded.
		X509Certificate firstCertificate = parsePem(firstPem);
		
		if (firstCertificate != null) certificates.add(firstCertificate);
		
		String secondPem =
				"-----BEGIN CERTIFICATE-----\n" +
				"MIIF7jCCA9agAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwgYExCzAJBgNVBAYTAkNB\n" +
				"MRkwFwYDVQQIDBBCcml0aXNoIENvbHVtYmlhMRkwFwYDVQQKDBBUSVBBUyBUZWNo\n" +
				"bm9sb2d5MSQwIgYDVQQLDBtUSVBBUyBDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxFjAU\n" +
				"BgNVBAMMDVRJUEFTIFJvb3QgQ0EwHhcNMTcwMjA5MjA0NDU2WhcNMzcwMTMwMjA0\n" +
				"NDU2WjCBiTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgMEEJyaXRpc2ggQ29sdW1iaWEx\n" +
				"GTAXBgNVBAoMEFRJUEFTIFRlY2hub2xvZ3kxJDAiBgNVBAsMG1RJUEFTIENlcnRp\n" +
				"ZmljYXRlIEF1dGhvcml0eTEeMBwGA1UEAwwVVElQQVMgSW50ZXJtZWRpYXRlIENB\n" +
				"MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA57XVPueXdeupv2dskqEW\n" +
				"hjTdZpMdeoH0xgdT4J2ldxbDN5ascc87o+5Pivxz1OKJocuzkZ/MvGApgvWS70ku\n" +
				"nkWswgFPftq0R1DeSy0Rx18sKjhNKUmd73BEoDSQTiGrS8joeamDTayjlmnRdtuw\n" +
				"kjbH6Q+RgvH8VLENPBWsTbYCLgfgg4DqZm7CpyQhlqzdvUtcjLzK9BA6A+jKAOuR\n" +
				"opxJzt0JOcXY9CEWA0/QMbYCWC4ZHEd0RH1CmdzUa1FdNWOHXUa+4dPCwcy9FPgy\n" +
				"PamZHxZjDAiI9oXdUnxa9ejxp3SsjvgGyHPy/9hkqY028ocAiQBIi5837b41EtCS\n" +
				"r17UE5JcN+P8hQApN6n3P2YmByPONSFYtKAiPXwMFkoQkvgdU4jt1WxPlW3OSMQq\n" +
				"z0dS7jU1iXo+DkxiTGXU2eutbKqqQHAhE/bTUQlT9sE+uJNM8x4A6qPi9VYeMG1U\n" +
				"WE+L0CgtwZpxQbkjIzx9R1onPVTpxpZfk4/a7jRD7VzEkBpnWUMScaEixOmVylDH\n" +
				"uRhaY4Tdqwc/kwaVVBvwD/J6FXhtnKkgNoUKmhXkNCtR8wNQ4mWo39MW7gSrrLRy\n" +
				"gse3js2PIhk5NSqJ4hPDH516NWjicDBdln1TqhXYG64dhUD890Mb9K2I5n0yzTvi\n" +
				"33/RTcSggmlyZM6DzVARQR8CAwEAAaNmMGQwHQYDVR0OBBYEFFcF9KiGMT8pT4gd\n" +
				"q0Zk5mrXx0v2MB8GA1UdIwQYMBaAFPEh98Ygjv8UnqJb+frr0ttgzJYwMBIGA1Ud\n" +
				"EwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUAA4IC\n" +
				"AQBZx+tlh+gnPpA4nHQAoCMRUxpKxldcrFY3Xv6UQqR11bPW0ODF0GIuaLwD6/S3\n" +
				"JzK2PLmypsQPlIOdKxOHUuZMy7/NU95pzCgcLynH/UbTlLJLFKPd+Cz6c+ZzNO19\n" +
				"v+jjeWFKCAzeZY9kCpdyXvKxVKK67K5FLX2zBDTo1reSLJ5bbfdI2++dPISOKWI0\n" +
				"jRt8UXOG49hFjhVJ7zTP++Ki29aYf0cfUVeyJDJ1dkglZbudA/RFYXJVd5ptrwSm\n" +
				"X97jcyFkx/AvKezZH8WtQF9uQ+LpeReoljiYn2UvI3g12tQTwjM/reodv2CdRWpN\n" +
				"l5Hb1D3xpw9f3uO68F0AtQtXzuxouKTUOQNF2SmcRaX5j+OS5U64qzezSqW9Mel/\n" +
				"LRKAvdQWDgWSyr1vMHF5vtXHAWjlGm9xnOuQTkVc8qNg12/y2ls/CUsqcqOU1vzn\n" +
				"oWlnhC60tDWbrXvC9oBzJJjkb4QK0bt9bIJjVQ2j8kj1AyXsnFlfp7EAem88WVW9\n" +
				"NWk9ghcMP0buL+MkuPjou7ErmvtxGtU9JuVkrm2M4C3ksVNEeg1ViUUMMt1JFrxN\n" +
				"67TOYQhDJ5lj30OrR8ezqjKmzH4NnIA4D8L5vxlt0tnKKbBH4eMQtulxYRd1D8+m\n" +
				"siDvZxHkzp9v76vqhM3+HLYdadAMD6WihGdG9xIuGp0lQw==\n" +
				"-----END CERTIFICATE-----\n";
		
		// The second block is parsed and added independently, so a failure in the first does not
		// prevent this one from loading.
		X509Certificate secondCertificate = parsePem(secondPem);
		
		if (secondCertificate != null) certificates.add(secondCertificate);
	}
	
	/**
	 * Converts the PEM text to bytes with the platform default charset, which is sufficient for
	 * ASCII PEM. CertificateFactory then reads the first certificate in the stream. Any exception,
	 * including a parse error or a failed cast, is printed and turned into null.
	 */
	private static X509Certificate parsePem(String data)
	{
		try (InputStream is = new ByteArrayInputStream(data.getBytes()))
		{
			CertificateFactory factory = CertificateFactory.getInstance("X509");
			return (X509Certificate) factory.generateCertificate(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the live static set rather than a copy, so any change made through it is seen by
	 * every caller.
	 */
	public static Set<X509Certificate> getCertificates()
	{
		return certificates;
	}
}
