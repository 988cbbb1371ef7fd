// Stand-in for the host server's (WSM) client connection: only passed around, never used.
package axs.client;

public class WsmConnection
{
}
