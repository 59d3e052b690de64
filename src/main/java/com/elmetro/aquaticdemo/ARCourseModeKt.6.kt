package com.elmetro.aquaticdemo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Results screen of the AR course.
// It draws the final score, time, combo and the local ranking, with replay and exit buttons.
@Composable
private fun ARResultScreen(
    score:Int,
    elapsedMs:Long,
    maxCombo:Int,
    onReplay:()->Unit,
    onExit:()->Unit
){

    // The list is rebuilt only when score changes. sortedByDescending is stable, so a tied score
    // keeps the listed order: 980 ranks after Emma, while 760 ranks ahead of Alex.
    val rankings=remember(score){
        listOf(
            "Lucas" to 1240,
            "Emma" to 980,
            "VOUS" to score,
            "Alex" to 760,
            "Léa" to 620
        ).sortedByDescending {
            it.second
        }
    }

    // "VOUS" is always in the list, so indexOfFirst never returns -1 and place stays within 1..5.
    // For example, a score of 1000 gives Lucas, VOUS, Emma, Alex, Léa and place 2. The name must
    // match the check in the ranking loop.
    val place=rankings.indexOfFirst {
        it.first=="VOUS"
    }+1

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF020711),
                        Color(0xFF071725),
                        Color(0xFF030912)
                    )
                )
            ),
        contentAlignment=Alignment.Center
    ){

        // Box draws its children in order, so the backdrop and frame go first to sit beneath the
        // panel.
        PremiumBackdrop()

        FuturisticFrame(aquaMint)

        // The panel has a fixed width. Its two weight(1f) columns share what is left after the
        // 28dp padding and 34dp gap equally.
        Row(
            Modifier
                .width(780.dp)
                .background(
                    Color(0xEE06131F),
                    RoundedCornerShape(22.dp)
                )
                .border(
                    1.dp,
                    aquaMint.copy(alpha=.26f),
                    RoundedCornerShape(22.dp)
                )
                .padding(28.dp),
            horizontalArrangement=Arrangement.spacedBy(34.dp),
            verticalAlignment=Alignment.CenterVertically
        ){

            Column(Modifier.weight(1f)){

                Row(
                    horizontalArrangement=Arrangement.Start,
                    verticalAlignment=Alignment.CenterVertically
                ){

                    AquaticMark(36.dp)

                    Spacer(Modifier.width(10.dp))

                    Column{

                        Text(
                            "IMMERSION//AQUATIQUE",
                            color=Color.White,
                            fontSize=9.sp,
                            fontWeight=FontWeight.Black,
                            letterSpacing=1.2.sp
                        )

                        Text(
                            "TÉLÉMÉTRIE DU PARCOURS",
                            color=aquaMint,
                            fontSize=7.sp,
                            fontWeight=FontWeight.Black,
                            letterSpacing=1.3.sp
                        )

                    }

                }

                Spacer(Modifier.height(15.dp))

                Text(
                    "PARCOURS TERMINÉ",
                    color=aquaMint,
                    fontSize=11.sp,
                    fontWeight=FontWeight.Black,
                    letterSpacing=2f.sp
                )

                // The score is shown raw, so a negative value would display with its sign and rank
                // last.
                Text(
                    score.toString(),
                    color=Color.White,
                    fontSize=66.sp,
                    fontWeight=FontWeight.Black
                )

                Text(
                    "SCORE TOTAL",
                    color=Color.White.copy(alpha=.34f),
                    fontSize=8.sp,
                    fontWeight=FontWeight.Black,
                    letterSpacing=1.2.sp
                )

                Spacer(Modifier.height(12.dp))

                // The padding spaces inside the string are part of the label's layout.
                Text(
                    "TEMPS     ${
                        arFormatTime(
                            elapsedMs
                        )
                    }",
                    color=Color.White.copy(alpha=.82f),
                    fontSize=14.sp,
                    fontWeight=FontWeight.Black
                )

                // maxCombo is shown unchanged, so 0 reads "×0".
                Text(
                    "COMBO MAX ×$maxCombo",
                    color=aquaGold,
                    fontSize=14.sp,
                    fontWeight=FontWeight.Black
                )

                Text(
                    "CLASSEMENT #$place",
                    color=aquaBlue,
                    fontSize=14.sp,
                    fontWeight=FontWeight.Black
                )

            }

            Column(Modifier.weight(1f)){

                Text(
                    "CLASSEMENT LOCAL",
                    color=pulseViolet,
                    fontSize=9.sp,
                    fontWeight=FontWeight.Black,
                    letterSpacing=1.6.sp
                )

                Spacer(Modifier.height(8.dp))

                // Rows come from the same sorted list used for place, so the row number shown here
                // always equals the "CLASSEMENT #" value.
                rankings.forEachIndexed{ index,item->

                    val you=item.first=="VOUS"

                    // A transparent background keeps the same rounded shape and padding as the
                    // player row, so all rows line up.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if(you){
                                    aquaGold.copy(alpha=.07f)
                                }else{
                                    Color.Transparent
                                },
                                RoundedCornerShape(7.dp)
                            )
                            .padding(
                                horizontal=8.dp,
                                vertical=5.dp
                            ),
                        horizontalArrangement=Arrangement.SpaceBetween,
                        verticalAlignment=Alignment.Top
                    ){

                        // The player's row is found only by the "VOUS" name. Another entry with
                        // that name would also be highlighted.
                        Text(
                            "${index+1}  ${item.first}",
                            color=if(you){
                                aquaGold
                            }else{
                                Color.White.copy(alpha=.72f)
                            },
                            fontSize=10.sp,
                            fontWeight=if(you){
                                FontWeight.Black
                            }else{
                                FontWeight.Normal
                            }
                        )

                        Text(
                            item.second.toString(),
                            color=if(you){
                                aquaGold
                            }else{
                                Color.White
                            },
                            fontSize=10.sp,
                            fontWeight=FontWeight.Black
                        )

                    }

                }

                Spacer(Modifier.height(16.dp))

                Row(
                    horizontalArrangement=Arrangement.spacedBy(10.dp),
                    verticalAlignment=Alignment.Top
                ){

                    // Both buttons hand their clicks straight to the caller. This screen holds no
                    // state besides the memoized ranking.
                    OutlinedButton(
                        onClick=onExit
                    ){

                        Text("RETOUR INVENTAIRE")

                    }

                    Button(
                        onClick=onReplay,
                        shape=RoundedCornerShape(11.dp),
                        colors=ButtonDefaults.buttonColors(
                            containerColor=aquaMint
                        )
                    ){

                        // The dark text colour is set explicitly for contrast against the aquaMint
                        // container.
                        Text(
                            "RELANCER",
                            color=Color(0xFF03100C),
                            fontWeight=FontWeight.Black
                        )

                    }

                }

            }

        }

    }

}
