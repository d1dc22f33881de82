package ru.welvazo.spaceplace;

/**
 * Phrases that the donation panel shows in place of the built-in one: two short lines each.
 */
final class DonationPhraseList {
	static final String[] ALL = {
		"Угостить автора\nчашкой кофе",
		"Поддержать автора\nсладким пончиком",
		"Порадовать автора\nсвежим пончиком",
		"Сказать спасибо\nвкусным пончиком",
		"Поддержать\nразработку SpacePlace",
	};

	private DonationPhraseList() {}
}
