package unnamed;

public class Fonts
{
	// ---- page model ----

	// ---- shell ----

	// ---- downloads ----

	// ---- browser controller ----

}
