package unnamed;

public class DownloadTask
{
	// ---- network ----

	// ---- downloads ----

}
