/*
 * Queries the platform MediaCodecList for audio and video codecs and turns each accepted match
 * into a serializable CodecInfo record holding a name, mime type, caller-chosen codecId and
 * hardware flag, plus resolution, alignment, colour format and AVC profile and level support for
 * video. The four get* methods call findAudioCodec or findVideoCodec once per mime type. They ask
 * first for codecs whose names contain "google" (software=true) and then for the rest, keeping
 * each non-null result in that order. Each find call builds a fresh codec list and returns the
 * first acceptable match or null, so nothing is cached or shared between calls. selectAvcCodec
 * then picks an entry from such a list.
 */
package app.billing;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Range;

import java.io.Serializable;
import java.util.ArrayList;

import net.dortevo.xctool.XCNetstream;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCVideoResolution;

public class CodecFinder
{
    /**
     * Log tag passed to Logger.debug by both find methods.
     */
    public static final String TAG = "j";

    /**
     * Fields shared by audio and video results; the constructor values mean "not filled yet":
     * empty mime, codecId -1, null name and FOURCC_NONE colour format.
     */
    static public class CodecInfo implements Serializable
    {
        public boolean isHardware;
        public String mimeType;
        public int codecId;
        public int colorFormat;
        public String name;

        public CodecInfo()
        {
            // Starts true, but both find methods set it to !software before returning a result.
            isHardware = true;
            mimeType = "";
            codecId = -1;
            // FOURCC_NONE is the sentinel findVideoCodec tests after its first colour-format scan;
            // a video codec listing none of the YUV420 formats it looks for keeps this value.
            colorFormat = XCNetstream.FOURCC_NONE;
            name = null;
        }
    }

    /**
     * Adds what findVideoCodec probes on the accepted codec; the five profile flags and the level
     * table are filled only for "video/avc" and otherwise keep false and "Unknown".
     */
    static public class VideoCodecInfo extends CodecInfo implements Serializable
    {
        public boolean hasBaselineProfile = false;
        public boolean hasMainProfile = false;
        public boolean hasHighProfile = false;
        public boolean hasConstrainedBaselineProfile = false;
        public boolean hasConstrainedHighProfile = false;
        
        /**
         * One slot of the AVC level table; levelName stays "Unknown" and supported stays false
         * unless findVideoCodec sees that level's bit.
         */
        public static class LevelSupport implements Serializable
        {
            public String levelName = "Unknown";
            public boolean supported = false;
        }
        
        /**
         * Fixed 20 slots in the order findVideoCodec tests them: 1, 1.1, 1.2, 1.3, 1b, 2, 2.1 and
         * so on up to 6.2. Index 4 holds level 1b, so an index is not a simple function of the
         * level number.
         */
        public LevelSupport[] levels = new LevelSupport[20];
        /**
         * Replaced by findVideoCodec on every result it returns.
         */
        public XCVideoResolution maxResolution = new XCVideoResolution();
        /**
         * Set by findVideoCodec to twice the width alignment by the height alignment; for example,
         * alignments of 2 and 2 give 4x2.
         */
        public XCSize blockSize = new XCSize();
        
        public VideoCodecInfo()
        {
            // Fills every slot so callers can read levels[i].supported without null checks; the
            // count 20 must match the array size and the highest index used in findVideoCodec.
            for (int i = 0; i < 20; i++)
                levels[i] = new LevelSupport();
        }
    }

    static public class AudioCodecInfo extends CodecInfo implements Serializable
    {
        public AudioCodecInfo()
        {
            super();
            // Must come after super(), which sets FOURCC_NONE; findAudioCodec never changes
            // colorFormat, so every audio result reports FOURCC_AUDIO_LPCM.
            colorFormat = XCNetstream.FOURCC_AUDIO_LPCM;
        }
    }

    /**
     * Probes five audio mime types for decoders twice, first among codec names containing "google"
     * and then among the others. At most one codec is found per mime and group, so the array holds
     * 0 to 10 entries in that order, and it is empty rather than null when nothing matches. Each
     * mime is paired with a fixed codecId that findAudioCodec copies unchanged, so a mime has the
     * same codecId in both groups. Every probe rebuilds the codec list, so one call scans it ten
     * times.
     */
    static public AudioCodecInfo[] getAudioDecoders()
    {
        ArrayList<AudioCodecInfo> audioList = new ArrayList<AudioCodecInfo>();
        AudioCodecInfo audioCodec = null;
        
        audioCodec = findAudioCodec("audio/g711-alaw", false, true, 256);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/g711-mlaw", false, true, 257);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/vorbis", false, true, 258);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/mp4a-latm", false, true, 259);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/opus", false, true, 260);
        if (audioCodec != null)
            audioList.add(audioCodec);

        // Second pass over the same mimes and codecIds, now accepting only names without "google";
        // these results get isHardware true.
        audioCodec = findAudioCodec("audio/g711-alaw", false, false, 256);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/g711-mlaw", false, false, 257);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/vorbis", false, false, 258);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/mp4a-latm", false, false, 259);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/opus", false, false, 260);
        if (audioCodec != null)
            audioList.add(audioCodec);

        // toArray fills the pre-sized array in list order, keeping the "google" group first.
        AudioCodecInfo[] toReturn = new AudioCodecInfo[audioList.size()];
        audioList.toArray(toReturn);
        return toReturn;
    }

    /**
     * Same probe order, codecIds and 0-to-10 bound as getAudioDecoders, but with encoder=true, so
     * only codecs whose isEncoder is true are considered.
     */
    static public AudioCodecInfo[] getAudioEncoders()
    {
        ArrayList<AudioCodecInfo> audioList = new ArrayList<AudioCodecInfo>();
        AudioCodecInfo audioCodec = null;
        
        audioCodec = findAudioCodec("audio/g711-alaw", true, true, 256);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/g711-mlaw", true, true, 257);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/vorbis", true, true, 258);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/mp4a-latm", true, true, 259);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/opus", true, true, 260);
        if (audioCodec != null)
            audioList.add(audioCodec);

        // Second pass over the same five mimes, for names without "google".
        audioCodec = findAudioCodec("audio/g711-alaw", true, false, 256);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/g711-mlaw", true, false, 257);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/vorbis", true, false, 258);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/mp4a-latm", true, false, 259);
        if (audioCodec != null)
            audioList.add(audioCodec);

        audioCodec = findAudioCodec("audio/opus", true, false, 260);
        if (audioCodec != null)
            audioList.add(audioCodec);

        AudioCodecInfo[] toReturn = new AudioCodecInfo[audioList.size()];
        audioList.toArray(toReturn);
        return toReturn;
    }
    
    /**
     * Probes four video mime types for decoders, first among names containing "google" and then
     * among the others, so the array holds 0 to 8 entries with that group first. codecIds 1 to 4
     * follow the mime order and repeat in the second pass. The result may hold one "video/avc"
     * entry with isHardware false and one with isHardware true, which is the choice selectAvcCodec
     * makes.
     */
    static public VideoCodecInfo[] getVideoDecoders()
    {
        ArrayList<VideoCodecInfo> videoList = new ArrayList<VideoCodecInfo>();
        VideoCodecInfo videoCodec = null;

        videoCodec = findVideoCodec("video/avc", false, true, 1);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/hevc", false, true, 2);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp8", false, true, 3);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp9", false, true, 4);
        if (videoCodec != null)
            videoList.add(videoCodec);

        // Second pass: same mimes and codecIds, names without "google", results marked isHardware
        // true.
        videoCodec = findVideoCodec("video/avc", false, false, 1);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/hevc", false, false, 2);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp8", false, false, 3);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp9", false, false, 4);
        if (videoCodec != null)
            videoList.add(videoCodec);
        
        VideoCodecInfo[] toReturn = new VideoCodecInfo[videoList.size()];
        videoList.toArray(toReturn);
        return toReturn;
    }

    /**
     * Mirrors getVideoDecoders with encoder=true: same order, codecIds and 0-to-8 bound, built
     * only from codecs whose isEncoder is true.
     */
    static public VideoCodecInfo[] getVideoEncoders()
    {
        ArrayList<VideoCodecInfo> videoList = new ArrayList<VideoCodecInfo>();
        VideoCodecInfo videoCodec = null;

        videoCodec = findVideoCodec("video/avc", true, true, 1);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/hevc", true, true, 2);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp8", true, true, 3);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp9", true, true, 4);
        if (videoCodec != null)
            videoList.add(videoCodec);

        // Second pass over names without "google".
        videoCodec = findVideoCodec("video/avc", true, false, 1);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/hevc", true, false, 2);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp8", true, false, 3);
        if (videoCodec != null)
            videoList.add(videoCodec);

        videoCodec = findVideoCodec("video/x-vnd.on2.vp9", true, false, 4);
        if (videoCodec != null)
            videoList.add(videoCodec);
        
        VideoCodecInfo[] toReturn = new VideoCodecInfo[videoList.size()];
        videoList.toArray(toReturn);
        return toReturn;
    }
    
    /**
     * Returns the first codec in MediaCodecList order that passes every filter, or null. A codec
     * passes when isEncoder equals encoder, one of its supported types equals mime ignoring case,
     * its name has neither ".secure" nor ".SEC", and its name contains "google" exactly when
     * software is true. mimeType is stored as passed in, not in the codec's own spelling.
     */
    static public AudioCodecInfo findAudioCodec(String mime, boolean encoder, boolean software, int codecid)
    {
        // Allocated before the scan but returned only on a match; its colorFormat stays
        // FOURCC_AUDIO_LPCM.
        AudioCodecInfo toRet = new AudioCodecInfo();
        boolean skip;

        // Get the list of all codecs
        MediaCodecList differentCodecs = new MediaCodecList(MediaCodecList.ALL_CODECS);

        // ALL_CODECS can list secure and tunneled variants as well as regular ones; the name test
        // below drops names marked secure.
        MediaCodecInfo[] allCodecInfos = differentCodecs.getCodecInfos();
        
        for (int c = 0; c < allCodecInfos.length; c++)
        {
            MediaCodecInfo currentCodec = allCodecInfos[c];

            // Together with the next test, keeps only codecs whose isEncoder equals the encoder
            // argument.
            if (currentCodec.isEncoder() && encoder != true)
            {
                continue;
            }

            if (!currentCodec.isEncoder() && encoder)
            {
                continue;
            }

            String[] types = currentCodec.getSupportedTypes();

            for (int t = 0; t < types.length; t++)
            {
                // equalsIgnoreCase lets "AUDIO/OPUS" match "audio/opus".
                if (types[t].equalsIgnoreCase(mime))
                {
                    String codecName = currentCodec.getName();

                    Logger.debug(TAG, "findCodec name " + codecName);

                    skip = false;

                    // contains is case-sensitive, so only a lowercase "google" puts a name in the
                    // software=true group.
                    if (codecName.contains("google"))
                    {
                        skip = true;
                    }

                    // This break leaves only the types loop, and the outer loop moves to the next
                    // codec, so a secure codec is skipped and the search goes on.
                    if (codecName.contains(".secure") || codecName.contains(".SEC"))
                    {
                        Logger.debug(TAG, "findCodec skip secure codec");
                        break;
                    }

                    // Rejects the codec when its group differs from the requested one:
                    // software=true lets only "google" names through, software=false only the
                    // others. As in the secure case, the search continues at the next codec.
                    if ((skip == true && software == false) || (skip == false && software == true))
                    {
                        break;
                    }

                    // The regex "\\." matches a literal dot, whereas a bare "." would match every
                    // character and leave an empty string. For example, "c2.example.opus.decoder"
                    // becomes "c2exampleopusdecoder".
                    codecName = codecName.replaceAll("\\.", "");
                    codecName = codecName.toLowerCase();

                    /****************************************
                     * Set codec info basic parameters here *
                     ****************************************/

                    toRet.name = codecName;
                    toRet.mimeType = mime;
                    toRet.codecId = codecid;
                    // isHardware is the inverse of the requested group, not a property read from
                    // the codec.
                    toRet.isHardware = !software;

                    return toRet;
                }
            }
        }

        // Reached when no codec passes all filters, including when the device lists no codecs.
        return null;
    }

    /**
     * Selects a codec by the same rules as findAudioCodec and fills name, mimeType, codecId and
     * isHardware the same way. It then probes the accepted codec's maximum resolution, block size
     * and colour format, and its profile and level support for "video/avc" only. Capabilities are
     * read only after a codec is accepted, so a rejected codec's capabilities are never queried.
     */
    static public VideoCodecInfo findVideoCodec(String mime, boolean encoder, boolean software, int codecid)
    {
        VideoCodecInfo toRet = new VideoCodecInfo ();
        boolean skip;

        // Get the list of all codecs
        MediaCodecList differentCodecs = new MediaCodecList(MediaCodecList.ALL_CODECS);

        MediaCodecInfo[] allCodecInfos = differentCodecs.getCodecInfos();

        for (int c = 0; c < allCodecInfos.length; c++)
        {
            MediaCodecInfo currentCodec = allCodecInfos[c];

            if (currentCodec.isEncoder() && encoder != true)
            {
                continue;
            }

            if (!currentCodec.isEncoder() && encoder)
            {
                continue;
            }

            String[] types = currentCodec.getSupportedTypes();

            for (int t = 0; t < types.length; t++)
            {
                if (types[t].equalsIgnoreCase(mime))
                {
                    String codecName = currentCodec.getName();

                    Logger.debug(TAG, "findCodec name " + codecName);

                    skip = false;

                    if (codecName.contains("google"))
                    {
                        skip = true;
                    }

                    if (codecName.contains(".secure") || codecName.contains(".SEC"))
                    {
                        Logger.debug(TAG, "findCodec skip secure codec");
                        break;
                    }

                    if ((skip == true && software == false) || (skip == false && software == true))
                    {
                        break;
                    }

                    MediaCodecInfo.CodecCapabilities capsForType = currentCodec.getCapabilitiesForType(mime);
                    MediaCodecInfo.VideoCapabilities profCaps = capsForType.getVideoCapabilities();
                    Range<Integer> widthRange = profCaps.getSupportedWidths();
                    Range<Integer> heightRange = profCaps.getSupportedHeights();

                    /********************************************
                     * Set codec max media resolution from here *
                     ********************************************/

                    if (widthRange != null && heightRange != null && widthRange.getUpper() != 0 && heightRange.getUpper() != 0)
                    {
                        // First estimate: the largest supported width and height at 30 fps. For
                        // example, upper bounds of 4096 and 2304 give 4096x2304@30.
                        toRet.maxResolution = new XCVideoResolution(widthRange.getUpper(), heightRange.getUpper(), 30, 1);
                    }
                    else
                    {
                        // Fallback of 1280x720@30 when either range is null or has an upper bound
                        // of 0.
                        toRet.maxResolution = new XCVideoResolution(1280, 720, 30, 1);
                    }

                    // Probes 2160p60, 1080p60, 2160p30 and 1080p30 in that order and keeps the
                    // first supported one, so frame rate ranks above size. A codec that handles
                    // 3840x2160 only at 30 fps but 1920x1080 at 60 reports 1920x1080@60. If no
                    // probe passes, the range-based value above stays, and it may be larger than
                    // any of these sizes.
                    if (profCaps.areSizeAndRateSupported(3840, 2160, 60))
                    {
                        toRet.maxResolution = new XCVideoResolution(3840, 2160, 60, 1);
                    }
                    else if (profCaps.areSizeAndRateSupported(1920, 1080, 60))
                    {
                        toRet.maxResolution = new XCVideoResolution(1920, 1080, 60, 1);
                    }
                    else if (profCaps.areSizeAndRateSupported(3840, 2160, 30))
                    {
                        toRet.maxResolution = new XCVideoResolution(3840, 2160, 30, 1);
                    }
                    else if (profCaps.areSizeAndRateSupported(1920, 1080, 30))
                    {
                        toRet.maxResolution = new XCVideoResolution(1920, 1080, 30, 1);
                    }

                    /*************************************
                     * Set codec block size from here *
                     *************************************/

                    toRet.blockSize = new XCSize(profCaps.getWidthAlignment()*2, profCaps.getHeightAlignment());

                    /************************************************
                     * Select a color format from supported formats *
                     ************************************************/

                    for (int i = 0; i < capsForType.colorFormats.length; i++)
                    {
                        // Scans colorFormats in the codec's own order and stops at the first
                        // planar or semi-planar YUV420 entry, whichever comes first: planar maps
                        // to I420, semi-planar to NV12.
                        if (capsForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                        {
                            toRet.colorFormat = XCNetstream.FOURCC_VIDEO_I420;
                            break;
                        }
                        else if (capsForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        {
                            toRet.colorFormat = XCNetstream.FOURCC_VIDEO_NV12;
                            break;
                        }
                    }

                    /**********************************************************************
                     * Perform a special check to see if this is a special flexible format *
                     **********************************************************************/

                    if (toRet.colorFormat == XCNetstream.FOURCC_NONE)
                    {
                        // Runs only when the first scan found neither format, since colorFormat
                        // then still holds the FOURCC_NONE default; a flexible YUV420 entry also
                        // maps to NV12. If this scan also finds nothing, colorFormat stays
                        // FOURCC_NONE.
                        for (int i = 0; i < capsForType.colorFormats.length; i++)
                        {
                            if (capsForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                            {
                                toRet.colorFormat = XCNetstream.FOURCC_VIDEO_NV12;
                                break;
                            }
                        }
                    }

                    /*******************************************************
                     * If h264/avc, use profiles and levels to determine support *
                     *******************************************************/

                    if (mime.compareTo("video/avc") == 0)
                    {
                        // Entered only when the mime argument is exactly "video/avc", because
                        // compareTo is case-sensitive.
                        MediaCodecInfo.CodecProfileLevel profileLevels[] = capsForType.profileLevels;

                        // Each CodecProfileLevel entry pairs one profile with a level, and flags
                        // only ever go from false to true, so the result is the union over all
                        // entries. A level is marked supported when any profile lists it; support
                        // is not tracked per profile.
                        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels)
                        {
                            // Only the five AVC profiles named here set a flag; any other profile
                            // value falls to default and sets nothing, but its level bits below
                            // are still recorded.
                            switch (profileLevel.profile)
                            {
                                case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
                                {
                                    toRet.hasConstrainedHighProfile = true;

                                    break;
                                }

                                case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline:
                                {
                                    toRet.hasConstrainedBaselineProfile = true;

                                    break;
                                }

                                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                                {
                                    toRet.hasHighProfile = true;

                                    break;
                                }

                                case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                                {
                                    toRet.hasMainProfile = true;

                                    break;
                                }

                                case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                                {
                                    toRet.hasBaselineProfile = true;

                                    break;
                                }

                                default:
                                {
                                    break;
                                }
                            }

                            // Each test masks level with one AVCLevel constant and records a hit
                            // in that level's fixed slot; 1b has its own constant and goes to slot
                            // 4, between 1.3 and 2. For example, an entry whose level is
                            // AVCLevel31 marks only levels[9] as "3.1". Lower levels are not
                            // implied and stay unmarked unless another entry lists them.
                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel1) != 0)
                            {
                                toRet.levels[0].levelName = "1";
                                toRet.levels[0].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel11) != 0)
                            {
                                toRet.levels[1].levelName = "1.1";
                                toRet.levels[1].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel12) != 0)
                            {
                                toRet.levels[2].levelName = "1.2";
                                toRet.levels[2].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel13) != 0)
                            {
                                toRet.levels[3].levelName = "1.3";
                                toRet.levels[3].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel1b) != 0)
                            {
                                toRet.levels[4].levelName = "1.b";
                                toRet.levels[4].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel2) != 0)
                            {
                                toRet.levels[5].levelName = "2";
                                toRet.levels[5].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel21) != 0)
                            {
                                toRet.levels[6].levelName = "2.1";
                                toRet.levels[6].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel22) != 0)
                            {
                                toRet.levels[7].levelName = "2.2";
                                toRet.levels[7].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel3) != 0)
                            {
                                toRet.levels[8].levelName = "3";
                                toRet.levels[8].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel31) != 0)
                            {
                                toRet.levels[9].levelName = "3.1";
                                toRet.levels[9].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel32) != 0)
                            {
                                toRet.levels[10].levelName = "3.2";
                                toRet.levels[10].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel4) != 0)
                            {
                                toRet.levels[11].levelName = "4";
                                toRet.levels[11].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel41) != 0)
                            {
                                toRet.levels[12].levelName = "4.1";
                                toRet.levels[12].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel42) != 0)
                            {
                                toRet.levels[13].levelName = "4.2";
                                toRet.levels[13].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel5) != 0)
                            {
                                toRet.levels[14].levelName = "5";
                                toRet.levels[14].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel51) != 0)
                            {
                                toRet.levels[15].levelName = "5.1";
                                toRet.levels[15].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel52) != 0)
                            {
                                toRet.levels[16].levelName = "5.2";
                                toRet.levels[16].supported = true;
                            }

                            // Slots 17 to 19 hold levels 6, 6.1 and 6.2, the last three of the 20
                            // array entries.
                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel6) != 0)
                            {
                                toRet.levels[17].levelName = "6";
                                toRet.levels[17].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel61) != 0)
                            {
                                toRet.levels[18].levelName = "6.1";
                                toRet.levels[18].supported = true;
                            }

                            if ((profileLevel.level & MediaCodecInfo.CodecProfileLevel.AVCLevel62) != 0)
                            {
                                toRet.levels[19].levelName = "6.2";
                                toRet.levels[19].supported = true;
                            }
                        }
                    }

                    // Same normalisation as findAudioCodec: dots removed, then lower-cased.
                    codecName = codecName.replaceAll("\\.", "");
                    codecName = codecName.toLowerCase();

                    /****************************************
                     * Set codec info basic parameters here *
                     ****************************************/

                    toRet.name = codecName;
                    toRet.mimeType = mime;
                    toRet.codecId = codecid;
                    // These basic fields are set after all probing, so every returned result has
                    // name, mimeType, codecId and isHardware filled.
                    toRet.isHardware = !software;

                    return toRet;
                }
            }
        }

        // No codec accepted; the partly built toRet is discarded.
        return null;
    }

    /**
     * Returns the first AVC entry whose isHardware equals the hardware argument, in list order, or
     * null if there is none. Only mimeType and isHardware are compared.
     */
    static public VideoCodecInfo selectAvcCodec(ArrayList<VideoCodecInfo> codecList, boolean hardware)
    {
        for (VideoCodecInfo videoCodecInfo: codecList)
        {
            // mimeType is compared case-sensitively, and findVideoCodec stores the mime argument
            // as passed, so only entries stored exactly as "video/avc" are considered.
            if (videoCodecInfo.mimeType.compareTo("video/avc") == 0)
            {
                // These two branches together return exactly when isHardware equals the hardware
                // argument.
                if (videoCodecInfo.isHardware == true && hardware == true)
                    return videoCodecInfo;
                else
                if (videoCodecInfo.isHardware == false && hardware == false)
                    return videoCodecInfo;
            }
        }

        // Also reached for an empty list; a null list makes the for-each throw.
        return null;
    }
}
