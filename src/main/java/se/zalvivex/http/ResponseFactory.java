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
  	String applicationName,
  	String settingsPath,
  	String jarName,
  	String appletCode,
  	String bannerImage) 
  {
	  // Each call builds a new server and passes the arguments through unchanged and in order.
	  return 
	  	new PitchHttpServer(
	  		applicationName,
	  		settingsPath,
	  		jarName,
	  		appletCode,
	  		bannerImage);
  }
}
