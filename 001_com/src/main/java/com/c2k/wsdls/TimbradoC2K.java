/*
 * Sends a prepared CFDI to a remote stamping web service and queries the remaining stamp balance,
 * retrying across two HTTPS endpoints. Callers fill the request fields through the setters, then
 * call timbrarConC2k or consultaSaldoC2k. Each of those first runs setEndPoints to build the two
 * endpoint URLs from a server key, then runs a retry loop against one of the two generated
 * proxies. The endpoint fields are kept on the instance and are rewritten on every public call.
 */
package com.c2k.wsdls;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.utils.log.Bitacora;

import control2000.TimbrarCFDIV3.TimbrarCfdi32Proxy;

import java.io.File;
import java.rmi.RemoteException;

public class TimbradoC2K
{
	/**
	 * Request fields start as empty strings rather than null and are passed in this order to every
	 * stamping call.
	 */
	private String preCfdi = "";
	private String usuario = "";
	private String password = "";
	private String pac = "";
	private String clvC2K = "";
	private String version = "";

	/**
	 * Proxy used for the balance query and for every stamping call whose server key does not
	 * contain "quadrum".
	 */
	private TimbrarCfdi32Proxy wsdlJava;
	private quadrum.wsdl.timbrado.TimbrarCfdi32Proxy quadrum;
	/**
	 * These initial URLs are overwritten by setEndPoints before either public method uses them.
	 */
	private String endPointHttp1 = "http://servicios.timbrado.example:8080/TimbrarCFDIV3/services/TimbrarCfdi32", endPointHttp2 = "http://cfdi.timbrado.example:8080/TimbrarCFDIV3/services/TimbrarCfdi32", endPointCfdiSSL1 = "https://servicios.timbrado.example:8443/TimbrarCFDIV3/services/TimbrarCfdi32", endPointCfdiSSL2 = "https://cfdi.timbrado.example:8443/TimbrarCFDIV3/services/TimbrarCfdi32";
	private String sistemalog = "";
	private String usuariolog = "";

	/**
	 * The proxy properties are set only when the shared dictionary enables a proxy, and only for
	 * plain http.
	 */
	public TimbradoC2K()
	{
		try
		{
			wsdlJava = new TimbrarCfdi32Proxy();
			quadrum = new quadrum.wsdl.timbrado.TimbrarCfdi32Proxy();
			// These are JVM-wide system properties, so they change HTTPS trust for every
			// connection in the process, not just this object. The path is relative to the working
			// directory.
			System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib" + File.separator + "cacerts.jks");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			if (DiccionarioSingleton.getUnicaInstancia().isUseProxy())
			{
				System.setProperty("http.proxyHost", DiccionarioSingleton.getUnicaInstancia().getIp());
				System.setProperty("http.proxyPort", DiccionarioSingleton.getUnicaInstancia().getPuerto());
			}
		}
		catch (Exception e)
		{
			// Failures are only printed, so the object is still returned to the caller.
			e.printStackTrace();
		}
	}

	// wsdl: clave del servidor (centos46, control2000, localhost, quadrum, ...); null usa los servidores por defecto
	public String timbrarConC2k(boolean test, String wsdl, boolean imprimirTraza) throws ExceptionWSDL
	{
		String timbre = "";

		try
		{
			// Endpoints must be rebuilt before the proxies are pointed at them. Otherwise the
			// proxies would keep URLs left over from a previous call with another key.
			setEndPoints(wsdl);
			// A non-null key limits the retry loops below to a single attempt.
			boolean ispersonalizado = (wsdl != null);
			wsdlJava.setEndpoint(endPointCfdiSSL1);
			quadrum.setEndpoint(endPointCfdiSSL1);
			// contains matches both "quadrum" and "quadrumlocal", so both keys take this path.
			if (wsdl != null && wsdl.contains("quadrum"))
			{
				timbre = timbradoQuadrum(test, imprimirTraza, ispersonalizado);
			}
			else
			{
				timbre = timbradoTradicional(test, imprimirTraza, ispersonalizado);

			}
		}
		catch (ExceptionWSDL e)
		{
			// Only ExceptionWSDL is declared here, and it is passed through unchanged.
			throw e;
		}
		return timbre;
	}

	/**
	 * Attempt 1 uses the endpoint already set by timbrarConC2k. With the default key (null),
	 * attempts 1 and 2 go to SSL1 and attempts 3 and 4 go to SSL2, for at most four calls.
	 */
	private String timbradoTradicional(boolean test, boolean imprimirTraza, boolean ispersonalizado) throws ExceptionWSDL
	{
		String timbre = "";
		int intento = 1;
		Exception ex = null;
		//intento 1
		do
		{
			try
			{
				// There is no case 1 on purpose, because the first pass reuses the endpoint set
				// before the loop.
				switch (intento)
				{
					case 2:
						Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoTradicional (%s - %s) ->  INTENTO 2: %s", sistemalog, usuariolog, endPointCfdiSSL1));
						wsdlJava.setEndpoint(endPointCfdiSSL1);
						break;
					case 3:
						Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoTradicional (%s - %s) ->  INTENTO 3: %s", sistemalog, usuariolog, endPointCfdiSSL2));
						wsdlJava.setEndpoint(endPointCfdiSSL2);
						break;
					case 4:
						Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoTradicional (%s - %s) ->  INTENTO 4: %s", sistemalog, usuariolog, endPointCfdiSSL2));
						wsdlJava.setEndpoint(endPointCfdiSSL2);
						break;
				}
				if (test)
					timbre = wsdlJava.testTimbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
				else
					timbre = wsdlJava.timbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
			}
			catch (RemoteException re)
			{
				Bitacora.escribeError(String.format("[TimbradoC2K] timbradoTradicional (%s - %s) -> Error al timbrar el comprobante en el intento %d. con endpoint -%s- Detalle:", sistemalog, usuariolog, intento, wsdlJava.getEndpoint()));
				Bitacora.escribeError(re.getMessage());
				timbre = "";
				ex = re;
			}
			catch (Exception e)
			{
				Bitacora.escribeError(e.getMessage());
				ex = e;
				// Any non-remote exception ends the loop at once, because intento becomes 101
				// after the increment and fails the <= 4 test.
				intento = 100;
				timbre = "";
			}
			intento++;
		}
		while (timbre.isEmpty() && intento <= 4 && !ispersonalizado);
		if (timbre.isEmpty())
		{
			if (ex != null)
				throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k. Causa: " + (ex.getCause() == null ? ex : ex.getCause()) + " | Info: (boolean=" + test + ")(preCfdi=" + preCfdi + ", usuario=" + usuario + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")");
			throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k. Causa: Desconocida. | Info: (boolean=" + test + ")(preCfdi=" + preCfdi + ", usuario=" + usuario + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")");
		}
		return timbre;
	}

	/**
	 * Same retry scheme as timbradoTradicional, but the calls go through the quadrum proxy.
	 * Attempt 1 is logged before the loop because the switch has no case for it.
	 */
	private String timbradoQuadrum(boolean test, boolean imprimirTraza, boolean ispersonalizado) throws ExceptionWSDL
	{
		String timbre = "";
		int intento = 1;
		Exception ex = null;
		//intento 1		
		Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoQuadrum (%s - %s) ->  INTENTO 1: %s", sistemalog, usuariolog, endPointCfdiSSL1));
		do
		{
			try
			{
				switch (intento)
				{
					case 2:
						Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoQuadrum (%s - %s) ->  INTENTO 2: %s", sistemalog, usuariolog, endPointCfdiSSL1));
						quadrum.setEndpoint(endPointCfdiSSL1);
						break;
					case 3:
						Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoQuadrum (%s - %s) ->  INTENTO 3: %s", sistemalog, usuariolog, endPointCfdiSSL2));
						quadrum.setEndpoint(endPointCfdiSSL2);
						break;
					case 4:
						Bitacora.escribeLog(String.format("[TimbradoC2K] timbradoQuadrum (%s - %s) ->  INTENTO 4: %s", sistemalog, usuariolog, endPointCfdiSSL2));
						quadrum.setEndpoint(endPointCfdiSSL2);
						break;
				}
				if (test)
					timbre = quadrum.testTimbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
				else
					timbre = quadrum.timbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
			}
			catch (RemoteException re)
			{
				Bitacora.escribeError(String.format("[TimbradoC2K] timbradoQuadrum (%s - %s) -> Error al timbrar el comprobante en el intento %d. Detalle:", sistemalog, usuariolog, intento));
				Bitacora.escribeError(re.getMessage());
				timbre = "";
				ex = re;
			}
			catch (Exception e)
			{
				Bitacora.escribeError(e.getMessage());
				ex = e;
				intento = 100;
				timbre = "";
			}
			intento++;
		}
		while (timbre.isEmpty() && intento <= 4 && !ispersonalizado);
		if (timbre.isEmpty())
		{
			if (ex != null)
				throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.TimbradoQUADRUM. Causa: " + (ex.getCause() == null ? ex : ex.getCause()) + " | Info: (boolean=" + test + ")(preCfdi=" + preCfdi + ", usuario=" + usuario + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")");
			throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.TimbradoQUADRUM. Causa: Desconocida. | Info: (boolean=" + test + ")(preCfdi=" + preCfdi + ", usuario=" + usuario + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")");
		}
		return timbre;
	}

	/**
	 * Queries the balance with only usuario and password. It builds its own endpoints, so it does
	 * not depend on an earlier stamping call.
	 */
	public String consultaSaldoC2k(String wsdl) throws ExceptionWSDL
	{
		String saldo = "";
		int intento = 1;
		Exception ex = null;
		// Any non-null key means a single attempt, the same as for stamping.
		boolean personalizado = (wsdl != null);
		setEndPoints(wsdl);
		wsdlJava.setEndpoint(endPointCfdiSSL1);
		Bitacora.escribeLog(String.format("[TimbradoC2K] consultaSaldoC2k (%s - %s) ->  INTENTO 1: %s", sistemalog, usuariolog, endPointCfdiSSL1));
		do
		{
			try
			{
				switch (intento)
				{
					case 2:
						Bitacora.escribeLog(String.format("[TimbradoC2K] consultaSaldoC2k (%s - %s) ->  INTENTO 2: %s", sistemalog, usuariolog, endPointCfdiSSL1));
						wsdlJava.setEndpoint(endPointCfdiSSL1);
						break;
					case 3:
						Bitacora.escribeLog(String.format("[TimbradoC2K] consultaSaldoC2k (%s - %s) ->  INTENTO 3: %s", sistemalog, usuariolog, endPointCfdiSSL2));
						wsdlJava.setEndpoint(endPointCfdiSSL2);
						break;
					case 4:
						Bitacora.escribeLog(String.format("[TimbradoC2K] consultaSaldoC2k (%s - %s) ->  INTENTO 4: %s", sistemalog, usuariolog, endPointCfdiSSL2));
						wsdlJava.setEndpoint(endPointCfdiSSL2);
						break;
				}
				// An empty balance string counts as a failure and triggers another attempt.
				saldo = wsdlJava.consultaSaldoDeTimbres(this.usuario, this.password);
			}
			catch (RemoteException re)
			{
				// This first line goes to the normal log, while the detail goes to the error log.
				Bitacora.escribeLog(String.format("[TimbradoC2K] consultaSaldoC2k (%s - %s) ->  Error al consultar timbres en el intento %d. Detalle:", sistemalog, usuariolog, intento));
				Bitacora.escribeError(re.getMessage());
				saldo = "";
				ex = re;
			}
			catch (Exception e)
			{
				Bitacora.escribeError(e.getMessage());
				ex = e;
				intento = 100;
				saldo = "";
			}
			intento++;
		}
		while (saldo.isEmpty() && intento <= 4 && !personalizado);
		if (saldo.isEmpty())
		{
			if (ex != null)
				throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.consultaSaldoC2k()(usuario=" + this.usuario + ", password=****)", (ex.getCause() == null ? ex : ex.getCause()));
			throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.consultaSaldoC2k()(usuario=" + this.usuario + ", password=****) Causa: Desconocida.");
		}
		return saldo;
	}

	/**
	 * Sets only the primary endpoint from the key. The secondary endpoint is always the cfdi host.
	 * A key that matches no case leaves endPointHttp1 as it was, either the field default or a URL
	 * from an earlier call.
	 */
	private void setEndPoints(String wsdl)
	{
		String timbradoc2k = "/TimbrarCFDIV3/services/TimbrarCfdi32", timbradoquadrum = "/timbradoQuadrum/TimbrarCfdi32";
		if (wsdl != null)
		{
			switch (wsdl)
			{
				case "centos46":
					endPointHttp1 = "http://203.0.113.46:8080" + timbradoc2k;
					break;
				case "control2000":
					endPointHttp1 = "http://cfdi.timbrado.example:8080" + timbradoc2k;
					break;
				case "quadrum":
					endPointHttp1 = "http://quadrum.timbrado.example:8080" + timbradoquadrum;
					break;
				case "quadrumlocal":
					endPointHttp1 = "http://localhost:8080" + timbradoquadrum;
					break;
				case "localhost":
					// The "localhost" key points at the pruebas host. Only "quadrumlocal" uses the
					// local machine.
					endPointHttp1 = "http://pruebas.timbrado.example:8080" + timbradoc2k;
					break;
				case "servicios2000":
					endPointHttp1 = "http://servicios.timbrado.example:8080" + timbradoc2k;
					break;
				case "variostests":
					endPointHttp1 = "http://respaldos.timbrado.example:8080" + timbradoc2k;
					break;
			}
			endPointHttp2 = "http://cfdi.timbrado.example:8080" + timbradoc2k;
		}
		else
		{
			endPointHttp1 = "http://servicios.timbrado.example:8080" + timbradoc2k;
			endPointHttp2 = "http://cfdi.timbrado.example:8080" + timbradoc2k;
		}
		endPointCfdiSSL1 = endPointHttp1.replace("http", "https").replace("8080", "8443");
		endPointCfdiSSL2 = endPointHttp2.replace("http", "https").replace("8080", "8443");
	}

	public String getPreCfdi()
	{
		return preCfdi;
	}

	public void setPreCfdi(String preCfdi)
	{
		this.preCfdi = preCfdi;
	}

	public String getUsuario()
	{
		return usuario;
	}

	public void setUsuario(String usuario)
	{
		this.usuario = usuario;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPac()
	{
		return pac;
	}

	public void setPac(String pac)
	{
		this.pac = pac;
	}

	public String getClvC2K()
	{
		return clvC2K;
	}

	public void setClvC2K(String clvC2K)
	{
		this.clvC2K = clvC2K;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getSistemalog()
	{
		return sistemalog;
	}

	public void setSistemalog(String sistemalog)
	{
		this.sistemalog = sistemalog;
	}

	public String getUsuariolog()
	{
		return usuariolog;
	}

	public void setUsuariolog(String usuariolog)
	{
		this.usuariolog = usuariolog;
	}

	/**
	 * Only the credentials are copied. preCfdi, pac, clvC2K, version and the log labels start
	 * empty again. The new instance also re-runs the constructor, which sets the system properties
	 * again.
	 */
	public TimbradoC2K copiarDatos()
	{
		TimbradoC2K copia = new TimbradoC2K();
		copia.setUsuario(this.usuario);
		copia.setPassword(this.password);
		return copia;
	}
}
