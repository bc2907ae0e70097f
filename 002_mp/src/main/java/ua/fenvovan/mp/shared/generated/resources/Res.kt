package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Paths passed to readBytes and getUri are relative to this package's composeResources directory,
 * for example "drawable/fenvovan_mp.png".
 */
@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * These empty objects are receivers for generated extension properties such as
   * Res.drawable.fenvovan_mp.
   */
  public object drawable


  public object string


  public object array


  public object plurals


  public object font



  /**
   * function to read non-string resource files
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ua.fenvovan.mp.shared.generated.resources/$path")

  /**
   * function to get the URI to non-string resource files
   */
  public fun getUri(path: String): String = getResourceUri("composeResources/ua.fenvovan.mp.shared.generated.resources/$path")
}
