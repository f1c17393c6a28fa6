package unnamed;

public class CacheEntry
{
	// ---- foundation ----

	// ---- loading ----

	// ---- page model ----

	// ---- browser controller ----

}
