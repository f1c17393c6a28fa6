package unnamed;

public class StringUtils
{
	// ---- foundation ----

	// ---- network ----

	// ---- loading ----

	// ---- page model ----

	// ---- shell ----

	// ---- downloads ----

	// ---- browser controller ----

}
