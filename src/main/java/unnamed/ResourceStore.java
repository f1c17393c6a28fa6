package unnamed;

public class ResourceStore
{
	// ---- network ----

	// ---- loading ----

}
