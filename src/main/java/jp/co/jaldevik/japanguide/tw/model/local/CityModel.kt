/*
 * Empty model extending BaseModel, with no fields of its own.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import jp.co.jaldevik.japanguide.tw.model.BaseModel

class CityModel : BaseModel()
