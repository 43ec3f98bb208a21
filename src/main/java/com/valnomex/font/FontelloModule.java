/*
 * Tells Iconify which font file to load and which glyphs it holds; each enum constant pairs a
 * lookup key with the character drawn from that font.
 */
package com.valnomex.font;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

// Iconify descriptor of the app's icon font (assets/fontello.ttf).
public class FontelloModule implements IconFontDescriptor {

	@Override
	public String ttfFileName() {
		return "fontello.ttf";
	}

	@Override
	public Icon[] characters() {
		return FontelloIcons.values();
	}

	public enum FontelloIcons implements Icon {
		fe_spin1('\u21bb'),
		fe_spin2('\u21ba');

		char character;

		FontelloIcons(char character) {
			this.character = character;
		}

		@Override
		public String key() {
			// The key swaps underscores for hyphens, so fe_spin1 is looked up as "fe-spin1".
			return name().replace('_', '-');
		}

		@Override
		public char character() {
			return character;
		}
	}
}
