/*
 * Table of 34 color pairs, each color given as a 24-bit RGB integer, with lookups that add a fully
 * opaque alpha channel.
 */
package app.ui;

public class ColorPalette
{
    /**
     * Rows are addressed by position, so reordering them changes which colors an index returns.
     */
    public static int[][] colorPairs =
    {
        { 6280186, 36048 },//0
        { 16755043, 13785624 },
        { 3716456, 229435 },
        { 6974891, 1452419 },//3
        { 12092083, 7675263 },
        { 13395294, 11534336 },//5
        { 6343129, 29561 },
        { 14514669, 13382604 },//7
        { 16217461, 16726016 },
        { 13278820, 6765333 },//9
        { 11430597, 7209108 },
        { 15364260, 14811258 },//11
        { 15305096, 16711680 },
        { 11843514, 4216674 },//13
        { 11762905, 9063049 },
        { 9607167, 262399 },//15
        { 15845204, 12948227 },
        { 16746933, 15293032 },//17
        { 8183912, 3971374 },
        { 12756991, 9992176 },//19
        { 12544656, 6946899 },
        { 13286656, 8354816 },//21
        { 718341, 28416 },
        { 7326894, 37524 },//23
        { 5540315, 16252 },
        { 16755843, 15164237 },//25
        { 7052778, 23455 },
        { 12440431, 4613138 },//27
        { 8469802, 3081733 },
        { 49068, 11604 },//29
        { 6014892, 26170 },
        { 10970459, 6619136 },//31
        { 9154264, 4216689 },
        { 14474460, 10133927 },//33
    };

    /**
     * ORing with 0xFF000000 sets the top byte, which turns the stored RGB value into an opaque
     * ARGB int. An index at or past the table length returns 0.
     */
    public static int getFirstColor(int index){
        if (index < colorPairs.length){ return colorPairs[index][0] | 0xFF000000; }
        return 0;
    }

    /**
     * Works like getFirstColor but reads the second entry of the row.
     */
    public static int getSecondColor(int index){
        if (index < colorPairs.length){ return colorPairs[index][1] | 0xFF000000; }
        return 0;
    }
}
