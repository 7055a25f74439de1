/*
 * Builds a fixed table of composable lambdas. Each one is wrapped once by composableLambdaInstance
 * from an integer key, a tracked flag and a block object, then cast to the function type its
 * callers invoke. Every field is internal and read-only, so code in the same module reads the
 * shared instance rather than making its own, and nothing here changes after construction. The
 * Kotlin object creates all the fields together on first access to any of them. Three call shapes
 * appear: plain (Composer, Int), LazyItemScope-receiver and RowScope-receiver, and the receiver
 * decides which layout scope may invoke each entry.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * ComposableSingletonClasses — Compose runtime 记忆化工厂,
 * 将无捕获的 lambda 缓存为单例，避免每次重组都创建新实例触发不必要重组。
 * 此文件由 Compose 编译器自动生成，无需手动修改。
 */
object `ComposableSingletons$SettingsScreenKt` {
	/**
	 * The arguments are, in order, the group key that composableLambdaInstance stores with the
	 * lambda, the tracked flag (false in every entry of this object) and the block run when the
	 * lambda is invoked. The block suffix is not the field suffix. It equals the field's position
	 * when all field names are sorted as text, so lambda_1, first in that order, wraps $1.
	 */
	internal val `lambda_1`: (Composer, Int) -> Unit = composableLambdaInstance(
		580044706,
		false,
		`ComposableSingletons$SettingsScreenKt$1`) as (Composer, Int) -> Unit
	/**
	 * In text order lambda_2 comes after lambda_1, lambda_10, lambda_100 to lambda_105 and
	 * lambda_11 to lambda_19. That is seventeen names, so it is eighteenth and wraps $18.
	 */
	internal val `lambda_2`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1805540391,
		false,
		`ComposableSingletons$SettingsScreenKt$18`) as (Composer, Int) -> Unit
	/**
	 * Between lambda_2 and lambda_3 in text order sit the ten names lambda_20 to lambda_29, so the
	 * block suffix jumps by eleven, from $18 to $29. The same step gives $40 and $51 for the next
	 * two fields.
	 */
	internal val `lambda_3`: (Composer, Int) -> Unit = composableLambdaInstance(
		526852326,
		false,
		`ComposableSingletons$SettingsScreenKt$29`) as (Composer, Int) -> Unit
	/**
	 * A plain entry takes no layout receiver. The trailing Int is the change bitmask that the
	 * Compose runtime passes along with the Composer on every invocation.
	 */
	internal val `lambda_4`: (Composer, Int) -> Unit = composableLambdaInstance(
		-227171963,
		false,
		`ComposableSingletons$SettingsScreenKt$40`) as (Composer, Int) -> Unit
	internal val `lambda_5`: (Composer, Int) -> Unit = composableLambdaInstance(
		-178709716,
		false,
		`ComposableSingletons$SettingsScreenKt$51`) as (Composer, Int) -> Unit
	/**
	 * First LazyItemScope entry. The receiver comes before the Composer, so this can only be
	 * invoked where a lazy list supplies item scope, and code run with that scope can use item
	 * helpers such as fillParentMaxWidth.
	 */
	internal val `lambda_6`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		1501588643,
		false,
		`ComposableSingletons$SettingsScreenKt$62`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_7`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		896252113,
		false,
		`ComposableSingletons$SettingsScreenKt$73`) as (LazyItemScope, Composer, Int) -> Unit
	/**
	 * The eleven-step run continues: lambda_7 is followed in text order by lambda_70 to lambda_79,
	 * so lambda_8 lands on $84.
	 */
	internal val `lambda_8`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-130324983,
		false,
		`ComposableSingletons$SettingsScreenKt$84`) as (LazyItemScope, Composer, Int) -> Unit
	/**
	 * First RowScope entry. It must be invoked with a RowScope receiver, which Row supplies,
	 * giving access to modifiers such as weight and align within that row. It wraps $95, the last
	 * of the eleven-step run.
	 */
	internal val `lambda_9`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-905767552,
		false,
		`ComposableSingletons$SettingsScreenKt$95`) as (RowScope, Composer, Int) -> Unit
	/**
	 * lambda_10 sorts right after lambda_1 and before lambda_100, so it is second and wraps $2,
	 * breaking the run above.
	 */
	internal val `lambda_10`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1746005442,
		false,
		`ComposableSingletons$SettingsScreenKt$2`) as (RowScope, Composer, Int) -> Unit
	/**
	 * After lambda_10 come lambda_100 to lambda_105 in text order, positions three to eight. So
	 * lambda_11 opens a new run at $9, and lambda_11 to lambda_19 wrap $9 to $17 in step.
	 */
	internal val `lambda_11`: (Composer, Int) -> Unit = composableLambdaInstance(
		1276235161,
		false,
		`ComposableSingletons$SettingsScreenKt$9`) as (Composer, Int) -> Unit
	internal val `lambda_12`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1802596001,
		false,
		`ComposableSingletons$SettingsScreenKt$10`) as (Composer, Int) -> Unit
	/**
	 * lambda_13 through lambda_25 are all LazyItemScope entries. Each is invoked with the item
	 * scope as its first argument, then the Composer and the change flags.
	 */
	internal val `lambda_13`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		2034707851,
		false,
		`ComposableSingletons$SettingsScreenKt$11`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_14`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		969740620,
		false,
		`ComposableSingletons$SettingsScreenKt$12`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_15`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-95226611,
		false,
		`ComposableSingletons$SettingsScreenKt$13`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_16`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		2069806223,
		false,
		`ComposableSingletons$SettingsScreenKt$14`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_17`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1036605938,
		false,
		`ComposableSingletons$SettingsScreenKt$15`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_18`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-958484849,
		false,
		`ComposableSingletons$SettingsScreenKt$16`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_19`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-880363760,
		false,
		`ComposableSingletons$SettingsScreenKt$17`) as (LazyItemScope, Composer, Int) -> Unit
	/**
	 * lambda_20 wraps $19, not $20, because lambda_2 took position eighteen in text order. From
	 * here the block suffix trails the field suffix by one through lambda_29.
	 */
	internal val `lambda_20`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		1769988405,
		false,
		`ComposableSingletons$SettingsScreenKt$19`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_21`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1207445395,
		false,
		`ComposableSingletons$SettingsScreenKt$20`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_22`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1051203217,
		false,
		`ComposableSingletons$SettingsScreenKt$21`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_23`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		915791120,
		false,
		`ComposableSingletons$SettingsScreenKt$22`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_24`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-2061642680,
		false,
		`ComposableSingletons$SettingsScreenKt$23`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_25`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-882209316,
		false,
		`ComposableSingletons$SettingsScreenKt$24`) as (LazyItemScope, Composer, Int) -> Unit
	/**
	 * lambda_26 to lambda_28 switch to RowScope. The declared type and the cast spell out the same
	 * function type, so changing an entry's shape means editing both to match.
	 */
	internal val `lambda_26`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		113363916,
		false,
		`ComposableSingletons$SettingsScreenKt$25`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_27`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1942154342,
		false,
		`ComposableSingletons$SettingsScreenKt$26`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_28`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1480689423,
		false,
		`ComposableSingletons$SettingsScreenKt$27`) as (RowScope, Composer, Int) -> Unit
	/**
	 * lambda_29 wraps $28, the last field where the block suffix trails by one. lambda_3 then
	 * takes $29, as shown above.
	 */
	internal val `lambda_29`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1523045531,
		false,
		`ComposableSingletons$SettingsScreenKt$28`) as (Composer, Int) -> Unit
	/**
	 * lambda_30 is thirtieth in text order, right after lambda_3 at twenty-ninth. Here the two
	 * suffixes agree, and they keep agreeing through lambda_39.
	 */
	internal val `lambda_30`: (Composer, Int) -> Unit = composableLambdaInstance(
		1771897899,
		false,
		`ComposableSingletons$SettingsScreenKt$30`) as (Composer, Int) -> Unit
	internal val `lambda_31`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		934364598,
		false,
		`ComposableSingletons$SettingsScreenKt$31`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_32`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-204871978,
		false,
		`ComposableSingletons$SettingsScreenKt$32`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_33`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		-2078085515,
		false,
		`ComposableSingletons$SettingsScreenKt$33`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_34`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		393708854,
		false,
		`ComposableSingletons$SettingsScreenKt$34`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_35`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-664543415,
		false,
		`ComposableSingletons$SettingsScreenKt$35`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_36`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1320961294,
		false,
		`ComposableSingletons$SettingsScreenKt$36`) as (RowScope, Composer, Int) -> Unit
	/**
	 * A lone LazyItemScope entry between RowScope neighbours. Its receiver type differs from
	 * theirs, so it cannot stand in for them where a RowScope lambda is expected.
	 */
	internal val `lambda_37`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
		222869397,
		false,
		`ComposableSingletons$SettingsScreenKt$37`) as (LazyItemScope, Composer, Int) -> Unit
	internal val `lambda_38`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1708540819,
		false,
		`ComposableSingletons$SettingsScreenKt$38`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_39`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1260202386,
		false,
		`ComposableSingletons$SettingsScreenKt$39`) as (RowScope, Composer, Int) -> Unit
	/**
	 * lambda_40 wraps $41 because lambda_4 sits at position forty. The block suffix now leads the
	 * field suffix by one through lambda_49.
	 */
	internal val `lambda_40`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1359533206,
		false,
		`ComposableSingletons$SettingsScreenKt$41`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_41`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-249946424,
		false,
		`ComposableSingletons$SettingsScreenKt$42`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_42`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1753044730,
		false,
		`ComposableSingletons$SettingsScreenKt$43`) as (RowScope, Composer, Int) -> Unit
	/**
	 * Reading any single field, such as this one, runs the object's initializer, which builds
	 * every entry in declaration order. The JVM runs that initializer once, even when several
	 * threads reach it together.
	 */
	internal val `lambda_43`: (Composer, Int) -> Unit = composableLambdaInstance(
		-816011743,
		false,
		`ComposableSingletons$SettingsScreenKt$44`) as (Composer, Int) -> Unit
	internal val `lambda_44`: (Composer, Int) -> Unit = composableLambdaInstance(
		-2006367897,
		false,
		`ComposableSingletons$SettingsScreenKt$45`) as (Composer, Int) -> Unit
	internal val `lambda_45`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1289718802,
		false,
		`ComposableSingletons$SettingsScreenKt$46`) as (RowScope, Composer, Int) -> Unit
	/**
	 * lambda_45 to lambda_49 form a run of five RowScope entries. All must be invoked with the row
	 * scope first.
	 */
	internal val `lambda_46`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		25407335,
		false,
		`ComposableSingletons$SettingsScreenKt$47`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_47`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		893881237,
		false,
		`ComposableSingletons$SettingsScreenKt$48`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_48`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-479437070,
		false,
		`ComposableSingletons$SettingsScreenKt$49`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_49`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1427570382,
		false,
		`ComposableSingletons$SettingsScreenKt$50`) as (RowScope, Composer, Int) -> Unit
	/**
	 * lambda_50 jumps to $52 because lambda_5 took position fifty-one. The lead over the field
	 * suffix grows to two and holds through lambda_59.
	 */
	internal val `lambda_50`: (Composer, Int) -> Unit = composableLambdaInstance(
		1276158534,
		false,
		`ComposableSingletons$SettingsScreenKt$52`) as (Composer, Int) -> Unit
	internal val `lambda_51`: (Composer, Int) -> Unit = composableLambdaInstance(
		883159589,
		false,
		`ComposableSingletons$SettingsScreenKt$53`) as (Composer, Int) -> Unit
	internal val `lambda_52`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-213474094,
		false,
		`ComposableSingletons$SettingsScreenKt$54`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_53`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1915566533,
		false,
		`ComposableSingletons$SettingsScreenKt$55`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_54`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1489012035,
		false,
		`ComposableSingletons$SettingsScreenKt$56`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_55`: (Composer, Int) -> Unit = composableLambdaInstance(
		1227278978,
		false,
		`ComposableSingletons$SettingsScreenKt$57`) as (Composer, Int) -> Unit
	internal val `lambda_56`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-936413283,
		false,
		`ComposableSingletons$SettingsScreenKt$58`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_57`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-810300268,
		false,
		`ComposableSingletons$SettingsScreenKt$59`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_58`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1765821547,
		false,
		`ComposableSingletons$SettingsScreenKt$60`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_59`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1216490555,
		false,
		`ComposableSingletons$SettingsScreenKt$61`) as (RowScope, Composer, Int) -> Unit
	/**
	 * The same step repeats at lambda_60. lambda_6 takes sixty-two, so the lead becomes three,
	 * giving $63 here and $72 at lambda_69.
	 */
	internal val `lambda_60`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-106688391,
		false,
		`ComposableSingletons$SettingsScreenKt$63`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_61`: (Composer, Int) -> Unit = composableLambdaInstance(
		2084894446,
		false,
		`ComposableSingletons$SettingsScreenKt$64`) as (Composer, Int) -> Unit
	internal val `lambda_62`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1012526002,
		false,
		`ComposableSingletons$SettingsScreenKt$65`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_63`: (Composer, Int) -> Unit = composableLambdaInstance(
		2140123151,
		false,
		`ComposableSingletons$SettingsScreenKt$66`) as (Composer, Int) -> Unit
	internal val `lambda_64`: (Composer, Int) -> Unit = composableLambdaInstance(
		-2061284857,
		false,
		`ComposableSingletons$SettingsScreenKt$67`) as (Composer, Int) -> Unit
	internal val `lambda_65`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1097567696,
		false,
		`ComposableSingletons$SettingsScreenKt$68`) as (Composer, Int) -> Unit
	internal val `lambda_66`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1205919747,
		false,
		`ComposableSingletons$SettingsScreenKt$69`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_67`: (Composer, Int) -> Unit = composableLambdaInstance(
		930403987,
		false,
		`ComposableSingletons$SettingsScreenKt$70`) as (Composer, Int) -> Unit
	internal val `lambda_68`: (Composer, Int) -> Unit = composableLambdaInstance(
		906025546,
		false,
		`ComposableSingletons$SettingsScreenKt$71`) as (Composer, Int) -> Unit
	internal val `lambda_69`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1099465333,
		false,
		`ComposableSingletons$SettingsScreenKt$72`) as (Composer, Int) -> Unit
	/**
	 * lambda_70 wraps $74 with a lead of four. lambda_80 and lambda_90 repeat the pattern with
	 * leads of five and six, wrapping $85 and $96.
	 */
	internal val `lambda_70`: (Composer, Int) -> Unit = composableLambdaInstance(
		1190011084,
		false,
		`ComposableSingletons$SettingsScreenKt$74`) as (Composer, Int) -> Unit
	internal val `lambda_71`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1070650810,
		false,
		`ComposableSingletons$SettingsScreenKt$75`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_72`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1293190852,
		false,
		`ComposableSingletons$SettingsScreenKt$76`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_73`: (Composer, Int) -> Unit = composableLambdaInstance(
		1835753089,
		false,
		`ComposableSingletons$SettingsScreenKt$77`) as (Composer, Int) -> Unit
	internal val `lambda_74`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1493651390,
		false,
		`ComposableSingletons$SettingsScreenKt$78`) as (Composer, Int) -> Unit
	internal val `lambda_75`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		569900602,
		false,
		`ComposableSingletons$SettingsScreenKt$79`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_76`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1793941060,
		false,
		`ComposableSingletons$SettingsScreenKt$80`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_77`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1994401598,
		false,
		`ComposableSingletons$SettingsScreenKt$81`) as (Composer, Int) -> Unit
	internal val `lambda_78`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1643670691,
		false,
		`ComposableSingletons$SettingsScreenKt$82`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_79`: (Composer, Int) -> Unit = composableLambdaInstance(
		761333262,
		false,
		`ComposableSingletons$SettingsScreenKt$83`) as (Composer, Int) -> Unit
	/**
	 * lambda_80 through lambda_98 are RowScope entries except lambda_85, which is a plain entry
	 * needing no receiver.
	 */
	internal val `lambda_80`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1636910984,
		false,
		`ComposableSingletons$SettingsScreenKt$85`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_81`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-37042549,
		false,
		`ComposableSingletons$SettingsScreenKt$86`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_82`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-329876798,
		false,
		`ComposableSingletons$SettingsScreenKt$87`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_83`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1059010865,
		false,
		`ComposableSingletons$SettingsScreenKt$88`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_84`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1768758856,
		false,
		`ComposableSingletons$SettingsScreenKt$89`) as (RowScope, Composer, Int) -> Unit
	/**
	 * As a plain (Composer, Int) value, this entry can be invoked without any layout scope, unlike
	 * its RowScope neighbours.
	 */
	internal val `lambda_85`: (Composer, Int) -> Unit = composableLambdaInstance(
		-878884334,
		false,
		`ComposableSingletons$SettingsScreenKt$90`) as (Composer, Int) -> Unit
	internal val `lambda_86`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		2041880470,
		false,
		`ComposableSingletons$SettingsScreenKt$91`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_87`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-335120519,
		false,
		`ComposableSingletons$SettingsScreenKt$92`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_88`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		631727829,
		false,
		`ComposableSingletons$SettingsScreenKt$93`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_89`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-2062823859,
		false,
		`ComposableSingletons$SettingsScreenKt$94`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_90`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		2030681431,
		false,
		`ComposableSingletons$SettingsScreenKt$96`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_91`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-1629648498,
		false,
		`ComposableSingletons$SettingsScreenKt$97`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_92`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-717648998,
		false,
		`ComposableSingletons$SettingsScreenKt$98`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_93`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		616434976,
		false,
		`ComposableSingletons$SettingsScreenKt$99`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_94`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		498359817,
		false,
		`ComposableSingletons$SettingsScreenKt$100`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_95`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-963256440,
		false,
		`ComposableSingletons$SettingsScreenKt$101`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_96`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1957001150,
		false,
		`ComposableSingletons$SettingsScreenKt$102`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_97`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1417079213,
		false,
		`ComposableSingletons$SettingsScreenKt$103`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_98`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-948955857,
		false,
		`ComposableSingletons$SettingsScreenKt$104`) as (RowScope, Composer, Int) -> Unit
	/**
	 * lambda_99 wraps $105, the highest block suffix, because lambda_99 sorts last among all the
	 * field names.
	 */
	internal val `lambda_99`: (Composer, Int) -> Unit = composableLambdaInstance(
		99503732,
		false,
		`ComposableSingletons$SettingsScreenKt$105`) as (Composer, Int) -> Unit
	/**
	 * lambda_100 sorts third, just after lambda_10, so it wraps $3. lambda_101 to lambda_105
	 * follow with $4 to $8, filling the positions right after it in text order.
	 */
	internal val `lambda_100`: (Composer, Int) -> Unit = composableLambdaInstance(
		-2145089851,
		false,
		`ComposableSingletons$SettingsScreenKt$3`) as (Composer, Int) -> Unit
	internal val `lambda_101`: (Composer, Int) -> Unit = composableLambdaInstance(
		-88277508,
		false,
		`ComposableSingletons$SettingsScreenKt$4`) as (Composer, Int) -> Unit
	/**
	 * lambda_102 to lambda_104 are RowScope entries. Like every other RowScope entry, each takes
	 * the row scope first, then the Composer and the change flags.
	 */
	internal val `lambda_102`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		583055167,
		false,
		`ComposableSingletons$SettingsScreenKt$5`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_103`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		517275840,
		false,
		`ComposableSingletons$SettingsScreenKt$6`) as (RowScope, Composer, Int) -> Unit
	internal val `lambda_104`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		-2033238683,
		false,
		`ComposableSingletons$SettingsScreenKt$7`) as (RowScope, Composer, Int) -> Unit
	/**
	 * The last declared entry, eighth in text order, so it wraps $8. With it, every block suffix
	 * from $1 to $105 is used exactly once across the fields.
	 */
	internal val `lambda_105`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1129755258,
		false,
		`ComposableSingletons$SettingsScreenKt$8`) as (Composer, Int) -> Unit
}
