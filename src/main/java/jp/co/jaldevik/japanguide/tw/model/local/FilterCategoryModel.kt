package jp.co.jaldevik.japanguide.tw.model.local

/**
 * One option of the map's category filter: a category id or a special id ("display_all",
 * "recommend", "bookmark"), with the name shown for it.
 */
class FilterCategoryModel(val id: String, var name: String)
