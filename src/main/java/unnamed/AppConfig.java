package unnamed;

public class AppConfig
{
	// ---- foundation ----

	// ---- network ----

	// ---- loading ----

	// ---- page model ----

	// ---- shell ----

	// ---- downloads ----

	// ---- browser controller ----

}
