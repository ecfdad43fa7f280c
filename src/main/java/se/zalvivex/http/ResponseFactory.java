package se.zalvivex.http;

/**
 * Factory that creates web server instances.
 *
 */
public class ResponseFactory
{
  /**
   * Default factory implementation, that 
   * creates a PitchHttpServer instance when asked to.
   * 
   * @return a new WebServer instance.
   */
  public WebServer createResponse(
  	String rfcReferenceData,
  	String webVersion,
  	String referenceData,
  	String xmlRootPath,
  	String body) 
  {
	  return 
	  	new PitchHttpServer(
	  		rfcReferenceData,
	  		webVersion,
	  		referenceData,
	  		xmlRootPath,
	  		body);
  }
}
