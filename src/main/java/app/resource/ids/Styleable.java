package app.resource.ids;

import com.att.workforcemanager.R;

/**
 * Attribute arrays of the app's custom views, as passed to obtainStyledAttributes.
 */
public final class Styleable {
	/**
	 * badgeColor, badgeOutlineColor and badgeTextColor, read by BadgableImageView at indexes 0, 1
	 * and 2.
	 */
	public static final int[] BadgableImageView = R.styleable.BadgableImageView;

	private Styleable() {
	}
}
