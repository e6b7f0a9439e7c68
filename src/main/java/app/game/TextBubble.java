/*
 * Loads dialogue strings from paged message assets and prepares and draws a speech-bubble frame
 * for them. A message id selects a file of 128 entries and one entry within it; loadMessage reads
 * the file's offset table and then that entry's bytes. setupFromId and setupFromText fill the
 * layout fields: size in 12-pixel tiles, an outline style chosen from flag bits, default colors
 * and spacing when none are set, and timestamps from frameClock. reset marks the bubble empty
 * through flag bit 0x01000000, and drawFrame tiles a nine-part frame image at a given size in
 * tiles. painter must be assigned before drawing and frameClock before setup.
 */
package app.game;

import android.content.res.AssetManager;

import java.io.InputStream;

import util.GameUtil;
import image.Bitmap2;
import engine.Graphics;
import engine.InputState;

/**
 * 对话气泡文本绘制类
 * 处理游戏中对话框/气泡文本的绘制和显示
 * 支持多种文本模式和动画效果
 */
public final class TextBubble
{
	/** 全局图形绘制接口 */
	public static Graphics	painter;			
	/** 全局字节读取工具 */
	public static InputState	keyReader;
	/** 全局游戏工具类，用于时间计算等 */
	public static GameUtil	frameClock;
	
	public static int		speakerId		= 0;
	/** 图像资源银行,管理文本绘制需要的图像资源 */
	public static Assets	spriteBank;

	/** 默认颜色调色板 - 用于文本渲染的基本颜色 */
	public static int[] palette =
			{
				0xffffff, 0, 0xff0000, 0xff00, 0xff, 0xffff00, 0xffffff, 0xffffff, 0xffffff, 0
			};
	/** 备用颜色调色板 - 提供另一套颜色方案 */
	public static int[] paletteAlt =
			{
				0, 0, 0, 0, 0, 0, 0xff0000, 0xff00, 0xff, 0
			};

	/** 文本缓冲区 - 存储待绘制的文本内容 */
	public String			text;				
	/** 标志位 - 控制对话框的显示模式和状态 */
	public int				flags,
					outlineStyle, lineHeight, cols, rows, 
					textColor,
					shadowColor,
					revealDelay, revealInterval, pageStart, revealIndex, offsetX, offsetY, initialCols,phase = 0;
	/** 对话框宽度和高度 */
	public short			width, height;
	/** X方向字符间距，Y方向字符间距 */
	public short			spacingX, spacingY;
	// 时间控制
	/**
	 * 对话框开始时间
	 * 对话框结束时间
	 * 上次动画更新时间
	 */
	public long			startTime, endTime, advanceTimeout;
	// 状态标志
	public boolean			framed				= false;											


	/**
	 * The file number is msgId >> 7 plus 1 and the entry is msgId & 0x7f; for example, id 300
	 * opens msg3.bin and reads entry 44.
	 */
	public static String loadMessage(int msgId){
		final int FILE_HEADER_SIZE = 4;
		String message = null;
		try{
			// 读取msg文件
			AssetManager assetManager = MainGame.context.getAssets();
			// The file starts with a 4-byte count followed by that many 4-byte offsets, each
			// measured from the end of that table.
			InputStream stream = assetManager.open("msg" + ((msgId>>7)+1)+".bin");
			byte[] header = new byte[FILE_HEADER_SIZE];
			InputState.readFully(stream, header);
			int size = InputState.readInt(0, header);
			int[] offsets = new int[size];
			final int POS_BUF_LEN = size*4;
			byte[] posBuf = new byte[POS_BUF_LEN];
			InputState.readFully(stream, posBuf);
			for(int i = 0; i < size; i++){
				offsets[i] = InputState.readInt(i*4, posBuf);
			}
			stream.close();
			
			// Reopened so that the skip counts from the start of the file again.
			stream = MainGame.context.getAssets().open("msg" + ((msgId>>7)+1)+".bin");
			msgId &= 0x7f;
			long skip = (short) (FILE_HEADER_SIZE + POS_BUF_LEN) + offsets[msgId];
			// skip可能一次跳不完，循环直到跳过全部字节
			try{
				// skip may move fewer bytes than asked, so the loop repeats with the remainder
				// until one call covers the rest.
				for (long curSkip = skip; curSkip > 0;){
					long skipped = stream.skip(curSkip);
					if (skipped < curSkip){
						curSkip -= skipped;
					}
					else{
						break;
					}
				}
			}catch(Exception ex){
				
			}

			// An entry's length is the next offset minus its own, so the table must hold one more
			// offset than the last readable entry; an empty or negative span returns null.
			int length = offsets[msgId + 1] - offsets[msgId];
			if (length <= 0) {
				stream.close();
				return null;
			}
			byte[] textBytes = new byte[length];
			InputState.readFully(stream, textBytes);
			stream.close();
			message = InputState.decodeString(textBytes);
		}
		catch(Exception ex){
		}
		// message stays null when any step throws, including an offset index out of range.
		return message;
	}
	
	/**
	 * 绘制文字输入光标
	 * @param x 光标X位置
	 * @param y 光标Y位置
	 */
	public static void drawCursor(int x, int y)
		{
		// (tickCount & 3) >> 1 cycles 0,0,1,1, so the cursor bobs one pixel every two frames,
		// drawn 10 px left of x.
		final int CURSOR_HEIGHT = 15;

			Bitmap2 imgCursor =	Assets.getImage(7);
			painter.drawRegion(imgCursor, 0, 15, 11, CURSOR_HEIGHT, x - 10, y +((GameUtil.tickCount & 3) >> 1) );
		}

	
	/**
	 * 设置对话框内容和参数
	 * @param msgId 消息ID
	 * @param posX 对话框X位置
	 * @param posY 对话框Y位置
	 * @param width 对话框宽度
	 * @param height 对话框高度
	 * @param flags 控制标志
	 */
	public final void setupFromId(int msgId, int posX, int posY, int width, int height, int flags)
	{
		// A missing message returns before any field changes, leaving the previous layout in
		// place.
		text = loadMessage(msgId);
		if(text == null) return;

		this.flags = flags;

		// Bit 0x100 wins over 0x200 when both are set.
		if ( ( flags & 0x00000100 ) != 0 )
			outlineStyle = 3;
		else if ( ( flags & 0x00000200 ) != 0 )
			outlineStyle = 6;
		else
			outlineStyle = 1;

		lineHeight = 18 + 3;

		this.width = (short) width;
		this.height = (short) height;

		// Sizes round up to whole 12-pixel tiles; for example, width 150 gives 12 with remainder 6
		// and so 13 columns, while height 48 gives exactly 4 rows.
		cols = width / 12;

		if ( ( width % 12 ) != 0 )
			cols++;

		rows = height / 12;

		if ( ( height % 12 ) != 0 )
			rows++;

		// initialCols keeps the full tile width because the next step may set cols to zero.
		initialCols = cols;
		
		// Any of bits 0x10, 0x20 or 0x40 starts cols at 0, so drawFrame then draws neither the
		// arrow nor the dot, which need cols of at least 4 or 12.
		if ( ( flags & 0x00000070 ) != 0 )
			cols = 0;

		advanceTimeout = 0L;
		startTime = frameClock.currentTime;
		endTime = frameClock.currentTime;

		this.offsetX = posX;
		this.offsetY = posY;

		// Colors and spacing keep earlier values and fall back to defaults only while both values
		// of a pair are zero.
		if ( textColor == 0 && shadowColor == 0 )
		{
			textColor = palette[ 1 ];
			shadowColor = paletteAlt[ 0 ];
		}

		if ( spacingX == 0 && spacingY == 0 )
		{
			spacingX = 10;
			spacingY = 3;
		}

		// pageStart and revealIndex restart at 0 for the new text.
		pageStart = 0;
		revealIndex = 0;

		framed = false;
	}


	/**
	 * 以给定文本设置对话框内容和参数
	 * @param text 文本内容
	 * @param posX 对话框X位置
	 * @param posY 对话框Y位置
	 * @param width 对话框宽度
	 * @param height 对话框高度
	 * @param flags 控制标志
	 */
	public final void setupFromText(String text, int posX, int posY, int width, int height, int flags)
	{
		// Same setup as setupFromId, except that a null text is stored before returning and framed
		// is left unchanged.
		this.text = text;
		// A null text leaves every other field as it was, so isEmpty keeps its previous answer.
		if(text == null) return;

		this.flags = flags;

		if ( ( flags & 0x00000100 ) != 0 )
			outlineStyle = 3;
		else if ( ( flags & 0x00000200 ) != 0 )
			outlineStyle = 6;
		else
			outlineStyle = 1;

		lineHeight = 18 + 3;

		this.width = (short) width;
		this.height = (short) height;

		cols = width / 12;

		if ( ( width % 12 ) != 0 )
			cols++;

		rows = height / 12;

		if ( ( height % 12 ) != 0 )
			rows++;

		initialCols = cols;
		
		if ( ( flags & 0x00000070 ) != 0 )
			cols = 0;

		advanceTimeout = 0L;
		startTime = frameClock.currentTime;
		endTime = frameClock.currentTime;

		this.offsetX = posX;
		this.offsetY = posY;

		if ( textColor == 0 && shadowColor == 0 )
		{
			textColor = palette[ 1 ];
			shadowColor = paletteAlt[ 0 ];
		}

		if ( spacingX == 0 && spacingY == 0 )
		{
			spacingX = 10;
			spacingY = 3;
		}

		pageStart = 0;
		revealIndex = 0;
	}


	/**
	 * 清空消息
	 */
	public final void reset()
	{
		// Sets only the empty bit and clears every other flag; a setup call later replaces flags
		// entirely.
		flags = 0x01000000;
		revealDelay = revealInterval = 3;
		text = null;
		startTime = endTime = advanceTimeout = 0L;
	}


	/**
	 * 是否处于清空状态（reset 设置的标志位）
	 */
	public final boolean isEmpty()
	{
		// True after reset until a setup call with non-null text stores flags that lack bit
		// 0x01000000.
		return ( flags & 0x01000000 ) != 0;
	}

	
	/**
	 * 绘制对话气泡
	 * @param x X坐标
	 * @param y Y坐标
	 * @param w 宽度
	 * @param h 高度
	 * @param style 样式类型
	 */
	public final void drawFrame(int x, int y, int w, int h, int style)
	{
        
        // w and h are in 12-pixel tiles; frames 0, 2, 5 and 7 are the corners, 1 and 6 the top and
        // bottom edges, and 3 and 4 the sides.
        Bitmap2 imgArrowUp =	Assets.getImage(86);
        Bitmap2 imgDot = Assets.getImage(85);
        Bitmap2 imgBubbleFrame = Assets.getImage(87);
        // Without the frame image nothing is drawn at all, not even the arrow, dot or cursor.
        if (imgBubbleFrame == null)
        {
            
        	return;
        }

        	// Offsets of the last tile column and row; for example, w of 13 puts the right edge
        	// tiles 144 pixels from x.
        	int rightOffset = (w - 1) * 12;
			int bottomOffset = (h - 1) * 12;
			painter.drawFrame(imgBubbleFrame, 0, 12,
					12, x, y);
			painter.drawFrame(imgBubbleFrame, 2, 12,
					12, x + rightOffset, y);
	        painter.drawFrame(imgBubbleFrame, 5, 12,
					12, x, y + bottomOffset);
	        painter.drawFrame(imgBubbleFrame, 7, 12,
					12, x + rightOffset, y + bottomOffset); 

	        int tileX = x + 12;
	        
			for (int i = 1; i < w - 1; i++,tileX+=12) {
				painter.drawFrame(imgBubbleFrame, 1, 12,
						12, tileX, y);
				painter.drawFrame(imgBubbleFrame, 6, 12,
						12, tileX, y + bottomOffset);
			}

			int tileY = y + 12;
			
			for (int i = 1; i < h - 1; i++,tileY+=12) {
				painter.drawFrame(imgBubbleFrame, 3, 12,
						12, x, tileY);
				painter.drawFrame(imgBubbleFrame, 4, 12,
						12, x + rightOffset, tileY);
				
			}
			// The fill runs from one tile in at the top left to the start of the last tile column
			// and row; with w or h below 3 no fill is drawn.
			for (int i = 1; i < h-1; i++) {
				for (int j = 1; j < w-1; j++) {
					Graphics.fillBox(x + 12, y + 12, x+rightOffset, y+bottomOffset,Graphics.rgb(0xff, 0xff, 0xff));
				}
			}
			
			// The arrow and dot depend on cols, not on w, so a bubble set up with cols zeroed
			// shows neither.
			if(phase == 1 ){
				if (cols >= 4)
					painter.drawImage( imgArrowUp, x + 36, y - 6);
			}else{
				if (cols >= 12)
					painter.drawRegion( imgDot, 12, 0, 12, 12,x + 126, y + 42 );
			}

		// Style 1 adds the cursor near the bottom-right corner, using the same two-frame bob as
		// drawCursor.
		if ( style == 1 )
		{
		    Bitmap2 	imgCursor = Assets.getImage(7);
			painter.drawRegion(imgCursor, 0, 15, 11, 15, x + rightOffset - 5, y+bottomOffset -8
					+((GameUtil.tickCount & 3) >> 1));
		}
	}

}
