/*
 * Supplies ad unit IDs through getters that read DataManager's shared isBetaUser flag on every
 * access, so changing that flag changes which ID the next ad request gets.
 */
package xyz.lorberix.yumeijin_sindan.other

class AdManager{
	companion object{
		val AD_ID_INTERSTITIAL_BACK: String get() {
			if (DataManager.dataManager.isBetaUser) {
				return "YOUR_INTERSTITIAL_BACK_BETA_AD_UNIT_ID"
			}
			return "YOUR_INTERSTITIAL_BACK_AD_UNIT_ID"
		}
		val AD_ID_BANNER_FOOTER: String get() {
			if (DataManager.dataManager.isBetaUser) {
				return "YOUR_BANNER_FOOTER_BETA_AD_UNIT_ID"
			}
			return "YOUR_BANNER_FOOTER_AD_UNIT_ID"
		}

		val AD_ID_RECTANGLE: String get(){
			if (DataManager.dataManager.isBetaUser) {
				return "YOUR_RECTANGLE_BETA_AD_UNIT_ID"
			}
			return "YOUR_RECTANGLE_AD_UNIT_ID"
		}


		val AD_ID_MAX: String get(){
			if (DataManager.dataManager.isBetaUser) {
				return "YOUR_MAX_BETA_AD_UNIT_ID"
			}
			return "YOUR_MAX_AD_UNIT_ID"
		}

		val AD_ID_APP_OPEN: String get(){
			if (DataManager.dataManager.isBetaUser) {
				return "YOUR_APP_OPEN_BETA_AD_UNIT_ID"
			}
			return "YOUR_APP_OPEN_AD_UNIT_ID"
		}

		/**
		 * Unlike the getters above, this is a compile-time constant, so reward ads use the same ID
		 * for beta and regular users.
		 */
		const val REWARD_AD_ID = "YOUR_REWARD_AD_UNIT_ID"
	}
}
