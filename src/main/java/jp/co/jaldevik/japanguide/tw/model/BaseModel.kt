/*
 * Empty open base class that other models extend without inheriting members.
 */
package jp.co.jaldevik.japanguide.tw.model

open class BaseModel
