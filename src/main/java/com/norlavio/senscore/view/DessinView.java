package com.norlavio.senscore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A custom view plotting named series of values, drawn over a grid.
 * Each serie keeps its style in a property map; the "K_LINE_TYPE" property selects how it is drawn:
 * histogram (0), continuous line (1), points (2), or XY plots (3 and 4).
 * <p>
 * Series may be gathered in groups; a double tap or a scroll switches the display to the next group.
 */
public class DessinView
	extends View
{
	String logTag = "DessinView";
	
	public DessinView(
		Context context,
		AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
		backgroundPaint.setColor(backgroundColor);
		emptyPaint = new Paint();
		backgroundPaint.setColor(Color.BLUE);
		width = 50;
		height = 20;
		this.gridColor = Color.GRAY;
		yDivisions = 5;
		xDivisions = 4;
		gridPaint = new Paint();
		gridPaint.setColor(gridColor);
		gestureListener = new DessinGestureListener(this);
	}

	public DessinView(
		Context context,
		AttributeSet attrs)
	{
		super(context, attrs);
		backgroundPaint.setColor(backgroundColor);
		emptyPaint = new Paint();
		backgroundPaint.setColor(Color.BLUE);
		width = 50;
		height = 20;
		this.gridColor = Color.GRAY;
		yDivisions = 5;
		xDivisions = 4;
		gridPaint = new Paint();
		gridPaint.setColor(gridColor);
		gestureListener = new DessinGestureListener(this);
	}

	public DessinView(
		Context context,
		int width2,
		int height2)
	{
		super(context);
		backgroundPaint.setColor(backgroundColor);
		emptyPaint = new Paint();
		backgroundPaint.setColor(Color.BLUE);
		width = 50;
		height = 20;
		this.gridColor = Color.GRAY;
		yDivisions = 5;
		xDivisions = 4;
		gridPaint = new Paint();
		gridPaint.setColor(gridColor);
		gestureListener = new DessinGestureListener(this);
		init(width2,height2, Color.LTGRAY);
	}

	/** Background color passed to {@link #init(int,int,int) init()} by {@link #initFromLayout() initFromLayout()}. */
	int backgroundColor = 0;

	/******************************/
	/** Pixels subtracted from the width and height given at initialization. */
	public int widthCorrection, heightCorrection;
	/** Translation in pixels applied to the canvas before drawing. */
	public int offsetX, offsetY;

	String currentName;

	/** All the series currently registered, associated with their name. */
	HashMap series;

	Paint backgroundPaint = new Paint();

	/** Paint used to fill the view while no serie is registered. */
	Paint emptyPaint;

	/**
	 * Used for grid painting.
	 */
	int gridColor;
	/**
	 * Used for grid painting.
	 */
	Paint gridPaint;

	/** Number of horizontal grid divisions. */
	int yDivisions;
	/** Number of vertical grid divisions. */
	int xDivisions;

	/**
	 * Advance the current group of series to render.
	 * <p>
	 * After the last group, the first one is selected again.
	 */
	public final void advanceGroup()
	{		
		// Without any group the method returns at once, and onDraw then iterates over every
		// registered serie.
		if (groups == null)
			return;
		// tailMap includes the current key itself, so a size of one or less means the current
		// group is the last one, and the display wraps to the first key.
		SortedMap temp = groups.tailMap(currentGroup);
		if (temp == null || (temp.size() <= 1))
			currentGroup = (Integer) groups.firstKey();
		else
		{
			Iterator iterator = temp.keySet().iterator();
			iterator.next(); // Skip the current group, which tailMap includes
			currentGroup = (Integer) iterator.next();
		}
	}

	/**
	 * Draw the content of the view.
	 * 
	 * @param c The canvas on which to draw.
	 */
	@Override
	protected void onDraw(Canvas c)
	{
		// The translation is applied before anything else, so the empty rectangle, the grid and
		// every serie are all shifted by offsetX and offsetY.
		c.translate(offsetX, offsetY);
		// Until a first serie is created, only the rectangle filled with emptyPaint is drawn.
		if (series == null)
		{
			c.drawRect(0, 0, width, height, emptyPaint);
			return;
		}

		int xMin, yMin;
		int xMax, yMax;

		// Temporary variables
		float scaleX, scaleY,
		originY,
		x0, y0, x, y;

		try
		{
			// Compute a grid
			xMin = 0;
			xMax = width;
			// A division count of zero skips the grid lines, which also avoids dividing by zero.
			if (xDivisions != 0)
			{
				// The step is a float but the loop index is cast back to int, so each line
				// position is truncated. For example, a width of 50 with 4 divisions gives a step
				// of 12.5 and lines at 0, 12, 24, 36 and 48.
				float dx = (float) width / xDivisions;
				// Draw vertical lines.
				for (int horizDist_i = xMin; horizDist_i < xMax; horizDist_i = (int) (horizDist_i + dx))
					c.drawLine(horizDist_i, 0, horizDist_i, height, gridPaint);
			}

			// Variables used for grid creation.
			yMin = 0;
			yMax = height;
			if (yDivisions != 0)
			{
				float dy = (float) height / yDivisions;
				// Draw horizontal lines for each division.
				for (int vertDist_i = yMin; vertDist_i < yMax; vertDist_i = (int) (vertDist_i + dy))
					c.drawLine(xMin, vertDist_i, xMax, vertDist_i, gridPaint);
			}

			Iterator iterator;
			if (groups == null)
				iterator = series.keySet().iterator();
			else
				iterator = ((SeriesGroup) groups.get(currentGroup)).iterator();

			while (iterator.hasNext())
			{
				String name = (String) iterator.next();
				Serie serie = (Serie) series.get(name);
				if (serie.getProperty("K_IS_VISIBLE", 1) != 1)
					continue;
				// K_X_INTERVAL is the pixel step between two samples, so width/k values fit the
				// width. For example, a width of 50 with k = 2 asks for 25 values.
				int k	= serie.getProperty("K_X_INTERVAL", 1);
				
				float[] V = serie.computeValues(width/k);
				// At least two values are needed to draw anything, so shorter series are skipped.
				if (V == null || V.length < 2)
				{
					continue;
				}
				int filter_length = serie.getProperty("K_FILTER_MOV_AV", 1);
				float[] VF;
				// Moving-average lengths of 1 or 2 leave the values unfiltered. If filtering
				// fails, the raw values are used instead.
				if (filter_length > 2)
				{
					VF = Serie.filter(V, filter_length);					
					if (VF == null)
					{
						MyLog.w(logTag, " onDraw call ************ serie filtering failure: "
						+ filter_length);
						VF = V;
					}
				}
				else VF = V;
				DotStyle dot_style = (DotStyle) serie.getProperty("K_DOT_OBJECT", null);

				// sums[0] is the minimum, sums[1] the maximum of the values
				float[] sums = Serie.summarize(VF);
				y0 = sums[0];
				y = sums[1];
				int length = VF.length;

				// scales[0] converts values to pixels and scales[1] is the value placed at the
				// bottom. A value v is drawn at yMax - (v - originY) * scaleY.
				float[] scales = Serie.scaleFactors(sums, height);
				scaleY = scales[0];

				originY = scales[1];

				Paint paint = (Paint)serie.getProperty("K_COLOR_FG");
				int type = serie.getProperty("K_LINE_TYPE", 1);

				String label;
				yMax = height;
				xMax = width;

				/** Here we try to display serie name as a text background. */
				Paint paint_extrema_label = new Paint();
				label = serie.label;
				if (label != null && label.length() > 0)
				{
					// A size of 0 means no size is stored yet, so it is computed once and then
					// cached in the serie.
					float size = (Float) serie.getProperty("K_TEXT_SIZE", new Float(0));
					if (0 == size)
					{
						int label_width = label.length();
						paint_extrema_label.setTextSize(75);
						// Shrink the text until the whole label fits the width
						do
						{
							size = paint_extrema_label.getTextSize();
							size -= 5;
							paint_extrema_label.setTextSize(size);
						}
						while ((paint_extrema_label.breakText(label, false, width, null)) < label_width);
						serie.setProperty("K_TEXT_SIZE", new Float(paint_extrema_label.getTextSize()));
					}
					else paint_extrema_label.setTextSize(size);

					paint_extrema_label.setColor(Color.LTGRAY);
					// The label is drawn before the curve, so the curve shows on top of it.
					drawText(label, paint_extrema_label, 0, c, xMax, yMax, 0);
				}
				/****************************/

				switch (type)
				{
				case 0: // histogram
					x0 = 0;
					for (int i = 0; i < length; i++)
					{
						x = x0;
						try
						{
							// Since x equals x0, each sample becomes a vertical bar from the
							// bottom edge up to its value.
							c.drawLine(x0, yMax, x, yMax - (VF[i] - originY) * scaleY, paint);
							// The x position only advances after a successful draw. A failed draw
							// ends the loop through the break in the catch.
							x0 += k;
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							MyLog.e(logTag, "TAG " + e.toString());
							StackTraceElement[] stackTrace = e.getStackTrace();
							int s = stackTrace.length;
							MyLog.e(logTag, " stack trace");
							for (int ii = 0; ii < s; ++ii)
							{
								MyLog.e(logTag, " " + stackTrace[ii]);
							}
							break;
						}
						catch (Exception e)
						{
							MyLog.e(logTag, e.toString());
							break;
						}
					}
					break; // case histogram
				case 1: // continuous line
					try
					{
						String display_extrema = (String) serie.getProperty("K_DISPLAY_EXTREMA");
						if (display_extrema != null)
						{
							int max = (int) y;
							int min = (int) y0;
							paint_extrema_label = new Paint();
							paint_extrema_label.setColor(Color.BLACK);
							paint_extrema_label.setTextSize(30);
							// Because of operator precedence, the condition selects either "" or "
							// " followed by the number. When max is at least 1000, nothing is
							// drawn. The same max test also decides whether min is drawn.
							c.drawText(max >= 1000 ? "" : " "
								+ String.valueOf(max), width / 2, 30,
								paint_extrema_label);
							c.drawText(max >= 1000 ? "" : " "
								+ String.valueOf(min), width / 2, yMax - 20,
								paint_extrema_label);
						}

						x0 = 0;
						y0 = yMax - (VF[0] - originY) * scaleY;
						if (dot_style == null)
						{ 
							// Without a dot style, only series of at least three values are drawn,
							// even though two values would be enough for one segment.
							if (length >= 3)
							{
								for (int i = 1; i < length; ++i)
								{
									y = yMax - (VF[i] - originY) * scaleY;
									c.drawLine(x0, y0, x0 + k, y, paint);
									x0  += k;
									y0 = y;
								}
							}
						} 
						else
						{ // non null dot_style
							Paint dot_style_paint = dot_style.paint;
							int dot_style_radius = dot_style.radius;
							// The first value gets a dot before the loop, because the loop starts
							// at index 1.
							c.drawCircle(x0, y0, dot_style_radius, dot_style_paint);
							x0 = 0;
							for (int i = 1; i < length; ++i)
							{
								y = yMax - (VF[i] - originY) * scaleY;
								x0 += k;
								c.drawLine(x0 - k, y0, x0, y, paint);
								y0 = y;
								c.drawCircle(x0, y0, dot_style_radius, dot_style_paint);
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						MyLog.e(logTag, "TAG " + e.toString());
						StackTraceElement[] stackTrace = e.getStackTrace();
						int s = stackTrace.length;
						MyLog.e(logTag, " stack trace");
						for (int ii = 0; ii < s; ++ii)
						{
							MyLog.e(logTag, " " + stackTrace[ii]);
						}
						break;
					}
					catch (Exception e)
					{
						MyLog.e(logTag, e.toString());
						break;
					}
					break; // case continuous line
				case 2: // point list
					try
					{
						if (dot_style == null)
						{
							x0 = 0;
							for (int i = 0; i < length; ++i)
							{
								y = yMax - (VF[i] - originY) * scaleY;
								c.drawPoint(x0, y, paint);
								x0 += k;
							}
						}
						else
						{
							Paint dot_style_paint = dot_style.paint;
							int dot_style_radius = dot_style.radius;
							x0 = 0;
							for (int i = 0; i < length; ++i)
							{
								y = yMax - (VF[i] - originY) * scaleY;
								c.drawCircle(x0, y, dot_style_radius, dot_style_paint);
								x0 += k;
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						MyLog.e(logTag, "TAG " + e.toString());
						StackTraceElement[] stackTrace = e.getStackTrace();
						int s = stackTrace.length;
						MyLog.e(logTag, " stack trace");
						for (int ii = 0; ii < s; ++ii)
						{
							MyLog.e(logTag, " " + stackTrace[ii]);
						}
					}
					catch (Exception e)
					{
						MyLog.e(logTag, e.toString());
					}
					break;
				case 3: // XY plot, color by distance to previous point
					{ // scope of statement
						try
						{
							DotStyle[] styles = (DotStyle[]) serie.getProperty("K_AR_DOT_OBJECT");

							// The X values are taken from the XySerie, so this type requires the
							// serie to be an XySerie. Otherwise the cast throws and is logged by
							// the catch.
							float[] XX = ((XySerie) serie).computeX(width/k);
							float[] XXscales = Serie.scaleFactors(Serie.summarize(XX), width);
							scaleX = XXscales[0];
							float originX = XXscales[1];

							float y_min_label, x_min_label,y_max_label, x_max_label;

							String display_extrema = (String) serie.getProperty("K_DISPLAY_EXTREMA");
							if (display_extrema != null)
							{
								int max = (int) y;
								int min = (int) y0;
								paint_extrema_label = new Paint();
								paint_extrema_label.setColor(Color.BLACK);
								paint_extrema_label.setTextSize(30);
								y_min_label = 30;
								x_min_label = xMax / 2f;
								y_max_label = yMax- 20;
								x_max_label = xMax / 2f;
								c.drawText(max >= 1000 ? "" : " " + String.valueOf(max), x_min_label,
									y_min_label,
									paint_extrema_label);
								c.drawText(max >= 1000 ? "" : " " + String.valueOf(min), x_max_label,
									y_max_label,
									paint_extrema_label);
							}
							// K_AR_DOT_OBJECT must hold at least five styles. Index 2 is never
							// read.
							Paint dot_style_paint = styles[0].paint;
							int dot_style_radius = styles[0].radius;
							float currentX = XX[0];
							float currentY = VF[0];
							c.drawCircle((currentX - originX) * scaleX, yMax - (currentY - originY) * scaleY,
								dot_style_radius, dot_style_paint);
							for (int i = 1; i < length; ++i)
							{
								float x1 = XX[i];
								float y1 = VF[i];
								// The color is chosen from the distance to the previous point
								// divided by sqrt(2). For example, a step of (3, 4) gives sqrt(25
								// / 2) ≈ 3.5, which falls under 20 and uses styles[0].
								float factor_line_length = (float) Math.sqrt(((currentY - y1) * (currentY - y1) + (currentX - x1) * (currentX - x1)) / 2.) ;

								Paint current_dot_style_paint;
								if (factor_line_length < 60)
								{
									current_dot_style_paint = factor_line_length < 20 ? styles[0].paint
										: styles[1].paint;
								} else if (factor_line_length < 80) current_dot_style_paint = styles[3].paint;
								else
									current_dot_style_paint = styles[4].paint;
								float y_i = yMax- (y1 - originY) * scaleY;
								float x_i = ((x1 - originX) * scaleX);
								c.drawCircle(x_i, y_i, dot_style_radius, current_dot_style_paint);
								currentX = x1;
								currentY = y1;
							}
						}
						catch (Exception e)
						{
							MyLog.e(logTag, " " + e);
						}
					}
					break;// case xY_variable_color
				case 4: // XY plot, color by deviation from the average
					{
						try
						{
							if (VF.length >= 2)
							{
								// ** Retrieve coordinates.
								int count = width/k;
								
								float[] YY = ((XySerie) serie).computeY(count);

								DotStyle[] styles = (DotStyle[]) serie.getProperty("K_AR_DOT_OBJECT");
								
								// Determine average Y and std
								float[] YYsums = Serie.summarize(YY);
								float averageY_XY = YYsums[2] ;
								float stdY = YYsums[3];
								// YYsums[3] is divided by the count and then square-rooted to get
								// the standard deviation, so it is expected to hold a sum of
								// squared deviations.
								stdY /= YY.length;
								stdY = (float) Math.sqrt(stdY);

								// ** Scale the serie values to the width.
								float[] scales_XY = Serie.scaleFactors(sums, width);							
								scaleX = scales_XY[0]; 
								float minX = scales_XY[1];

								/*** Create and display extrema & avg labels. */
								String display_extrema_at = (String) serie.getProperty("K_DISPLAY_EXTREMA");
								paint_extrema_label = new Paint();
								Paint label_paint = new Paint();
								label_paint.setColor(Color.BLACK);
								if (display_extrema_at != null)
								{
									// K_DISPLAY_EXTREMA must parse as an integer here. It becomes
									// the horizontal alignment of the max and min labels.
									int position = Integer.parseInt(display_extrema_at);
									int max = (int) y;
									int min = (int) y0;
									int fontSize = 30;

									paint_extrema_label.setTextSize(fontSize);
									paint_extrema_label.setColor(Color.BLACK);
									drawText(String.valueOf(max), paint_extrema_label, position, c, xMax, yMax, -1);
									drawText(String.valueOf(min), paint_extrema_label, position, c, xMax, yMax, 1);

									label = "\u0394\u00b1 " + Utils.decimal_format_1.format(averageY_XY);
									drawText(label, paint_extrema_label, -1, c, xMax, yMax, -1);
									label = "\u0394\u03c3 " + Utils.decimal_format_1.format(stdY);
									// The standard deviation label is shifted 30 pixels down so it
									// sits below the average label, which has the same alignment.
									drawTextAligned(label, paint_extrema_label, -1, c, xMax, yMax, -1, 30);
								}

								// ** Display all elements of the series
								DotStyle style0 = styles[0];
								int radius = style0.radius;

								// Each point is plotted at the previous value along X and the current value along Y.
								float previousY = VF[1];
								int last = length - 1;
								float currentY;
								float currentPlotX;
								float currentPlotY;
								float difference;
								Paint current_style;

								// -- All points but the last one.
								for (int i = 2; i < last; ++i)
								{
									try
									{
										currentY = VF[i];
										currentPlotX = scaleX * (previousY - minX);
										currentPlotY = yMax - (currentY - originY) * scaleY;

										/* Determine color of next point. */
										difference = Math.abs(YY[i - 1] - averageY_XY);
										// The color thresholds are 20, 60 and 80 on the distance
										// of the previous Y from the average, using the same style
										// indices as type 3.
										if (difference < 60)
											current_style = difference < 20 ? styles[0].paint: styles[1].paint;
										else if (difference < 80) current_style = styles[3].paint;
										else current_style = styles[4].paint;

										// Draw point.
										try
										{
											c.drawCircle(currentPlotX, currentPlotY, radius, current_style);
										}
										catch (Exception e)
										{
											MyLog.e(logTag, " " + e);
										}
										previousY = currentY;
									}
									catch (ArrayIndexOutOfBoundsException e)
									{
										MyLog.e(logTag, "TAG " + e.toString());
										StackTraceElement[] stackTrace = e.getStackTrace();
										int s = stackTrace.length;
										MyLog.e(logTag, " stack trace");
										for (int ii = 0; ii < s; ++ii)
										{
											MyLog.e(logTag, " " + stackTrace[ii]);
										}
										break;
									}
									catch (Exception e)
									{
										MyLog.e(logTag, " " + e);
										break;
									}
								}
									
								// -- Last point of the plot.
								currentY = VF[last];
								// The last point is marked with a large colored disc and a smaller
								// black disc on top of it, so the newest value stands out.
								currentPlotX = (previousY - minX) * scaleX;
								currentPlotY = yMax - (currentY - originY) * scaleY;

								/* Determine color of next point. */
								difference = Math.abs(YY[last - 1] - averageY_XY);
								if (difference < 60)
									current_style = difference < 20 ? styles[0].paint: styles[1].paint;
								else if (difference < 80) current_style = styles[3].paint;
								else current_style = styles[4].paint;

								// Draw double point.
								c.drawCircle(currentPlotX, currentPlotY, (float) (radius*2.), current_style);
								c.drawCircle(currentPlotX, currentPlotY, radius, label_paint);
							}
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							MyLog.e(logTag, "TAG " + e.toString());
							StackTraceElement[] stackTrace = e.getStackTrace();
							int s = stackTrace.length;
							MyLog.e(logTag, " stack trace");
							for (int ii = 0; ii < s; ++ii)
							{
								MyLog.e(logTag, " " + stackTrace[ii]);
							}
						}
						catch (Exception e)
						{
							MyLog.e(logTag, " " + e);
							e.printStackTrace();
						}
						break;
					} // case xY_plot_average
				// Unknown types are only logged, and the remaining series are still drawn.
				default:
					MyLog.e(logTag, " onDraw call ************ serie No display: UNKNOWN type of graph : "
						+ type);
					break;
				}
			}
		}
		catch (Exception e)
		{
			MyLog.e(logTag, " drawing " + e);
		}
	}

	/**
	 * Draw a text inside the given bounds, at the top with no vertical shift.
	 * 
	 * <p>Clamps the coordinates to be sure they are within the bounds.</p>
	 * 
	 * @param mText The text to be drawn.
	 * @param mTextPaint The paint to draw the text with.
	 * @param alignment The horizontal alignment: <ul>
	 * <li> 0: centered.
	 * <li>+1: right aligned.
	 * <li>other: left aligned.
	 * </ul>
	 * @param x The width of the bounds.
	 * @param y The height of the bounds.
	 * @param verticalAlignment The vertical alignment: 0 centered, +1 bottom, other top. 
	 */
	private static void drawText(
		String mText,
		Paint mTextPaint,
		int alignment,
		Canvas c,
		float x,
		float y,
		int verticalAlignment)
	{
		drawTextAligned(mText, mTextPaint, alignment, c, x, y, verticalAlignment, 0);
	}


	/**
	 * Draw a text inside the given bounds.
	 * 
	 * <p>Clamps the coordinates to be sure they are within the bounds.</p>
	 * 
	 * @param mText The text to be drawn.
	 * @param mTextPaint The paint to draw the text with.
	 * @param horizontalAlignment The horizontal alignment: <ul>
	 * <li> 0: centered.
	 * <li>+1: right aligned.
	 * <li>other: left aligned.
	 * </ul>
	 * @param x The width of the bounds.
	 * @param y The height of the bounds.
	 * @param verticalAlignment The vertical alignment: 0 centered, +1 bottom, other top.
	 * @param vertical_displacement The vertical shift added to the text position.
	 */
	private static void drawTextAligned(
		String mText,
		Paint mTextPaint,
		int horizontalAlignment,
		Canvas c,
		float x,
		float y,
		int verticalAlignment,
		int vertical_displacement)
	{
		// Determine text y coordinate.
		float textY;
		switch (verticalAlignment)
		{
			case 0: // Center the vertical coordinate.
				textY = vertical_displacement +  y / 2f;
				break;
			case +1:
				textY = vertical_displacement + y;
				break;
			default:
				// The default vertical position is a fixed 30 pixels from the top, plus the
				// displacement.
				textY = vertical_displacement + 30;
		}
		// Determine text x coordinate.
		float textX;
		switch (horizontalAlignment)
		{
			case 0:
				textX = x / 2.f + 0;
				// The alignment is set on the given paint, so it stays on that paint for later
				// drawing.
				mTextPaint.setTextAlign(Align.CENTER);
				break;
			case +1:
				textX = x + 0;
				mTextPaint.setTextAlign(Align.RIGHT);
				break;
			default:
				mTextPaint.setTextAlign(Align.LEFT);
				textX = 0;
		}
		// Make sure y coordinate is within bounds.
		textY = Math.min(y, Math.max(0, textY));
		c.drawText(mText, Math.min(x, Math.max(0, textX)), textY, mTextPaint);
	}

	/**
	 * Handles touch events used for group switching.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Before init, gestureDetector is null and the event gets the default handling.
		return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
	}

	int width, height;


	/**
	 * @param w
	 *        The width before correction.
	 * @param h
	 *        The height before correction.
	 * @param background
	 *        The color in which the widget is drawn as default.
	 */
	private void init(int w, int h, int background)
	{
		MyLog.d(logTag, " init:  width: " + width + ", height: " + height);
		MyLog.d(logTag, " init:  width_correction: " +
			widthCorrection + ", height_correction: " + heightCorrection);
		// The corrections must be set before init, because they are only read here.
		width = w - widthCorrection;
		height = h - heightCorrection;
		MyLog.d(logTag, " init AFTER CORRECTION :  width: " + width + ", height: " + height);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(background);

		// The detector is created here and not in the constructors, so touch events before init
		// are not used for group switching.
		gestureDetector = new GestureDetector(gestureListener);
		currentName = null;
	}
	
	/** A collection of groups of series names, ordered by index. Series are added to the group 1 by
	 * {@link #addSerie(String) addSerie()}. */
	TreeMap groups;
	/** Index of the group currently displayed. */
	int currentGroup = 0;
	/** Listener switching groups on double tap or scroll. */
	private GestureDetector.SimpleOnGestureListener gestureListener;	
	/** Gesture detector fed with the touch events. */
	private GestureDetector gestureDetector;

	/** Add the serie whose name is supplied to the group 1, creating the group if needed. */
	public final void addSerie(String name)
	{
		// Every serie added goes into group 1, and group 1 becomes the current group.
		if (groups == null)
			groups = new TreeMap();
		SeriesGroup group = (SeriesGroup) groups.get(1);
		if (group == null)
		{
			group = new SeriesGroup(this);
			group.index = 1;
			groups.put(1, group);
			currentGroup = 1;
		}
		group.add(name);
	}

	/** Initialize drawing process from owner widget's layout. */
	public final void initFromLayout()
	{
		ViewGroup.LayoutParams params = getLayoutParams();
		// This requires the layout parameters to hold real pixel sizes. MATCH_PARENT and
		// WRAP_CONTENT are negative values that would be taken as sizes.
		init(params.width, params.height, backgroundColor);
	}

	/** Reset the values of the serie whose name is supplied. */
	public final void resetSerie(String serieName)
	{
		MyLog.d(logTag, " series reset values ");
		getSerie(serieName).resetValues();
	}

	/** Append a value to the serie whose name is supplied. */
	public final void addValue(String serieName, float value)
	{
		getSerie(serieName).add(value);
	}

	/** Set the current serie name. */
	public final void setCurrentName(String name)
	{
		currentName = name;
	}

	/** Set the drawing color of the serie to black. */
	public final Serie setBlackColor(String serieName)
	{
		Serie serie = getSerie(serieName);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		serie.setProperty("K_COLOR_FG", paint);
		return serie;
	}

	/** Set the drawing attribute for the dots (points) at serie data entry.  */
	public final Serie setDotStyle(String serieName)
	{
		Serie serie = getSerie(serieName);
		DotStyle dot_style = new DotStyle();
		dot_style.paint = new Paint((Paint) serie.getProperty("K_COLOR_FG"));
		dot_style.paint.setStyle(Style.FILL);
		dot_style.radius = 2;
		dot_style.mode = 1;
		serie.setProperty("K_DOT_OBJECT", dot_style);
		// The dot style only switches histograms (type 0) to points. Series with other types keep
		// their type.
		int lineType = serie.getProperty("K_LINE_TYPE", 2);
		if (lineType == 0) serie.setProperty("K_LINE_TYPE", 2);
		return serie;
	}

	/**
	 * Array with all the colors available for drawing (8 available).
	 * <p>
	 * Colors are assigned to new series in this order, cyclically.
	 */
	protected int[] palette = new int[]
	{
		Color.BLUE,
		Color.RED,
		Color.GREEN,
		Color.CYAN,
		Color.YELLOW,
		Color.BLACK,
		Color.MAGENTA,
		Color.WHITE
	};
	/** Index of the next color in the palette to be assigned to a new serie. */
	int colorIndex = 0;
	/**
	 * Set a drawing attribute for a serie.
	 */
	public final Serie setSerieProperty(
		String serieName,
		String propertyName,
		String value)
	{
		Serie serie = getSerie(serieName);
		serie.setProperty(propertyName, value);
		return serie;
	}

	/** Create a new serie instance, to be later plotted. It is initialized with the right type (XY or not), and other attributes are set to default.*/
	private Serie createSerie(String name)
	{
		MyLog.d(logTag, " last_time_init_serie" + name);
		Serie serie;
		// A name ending in "_XY" makes an XySerie with type 4. Any other name makes a plain Serie
		// drawn as a continuous line.
		if (name.endsWith("_XY"))
		{
			serie = new XySerie(name, width);
			serie.setProperty("K_LINE_TYPE", 4);
		} else
		{
			serie = new Serie(name, width);
			serie.setProperty("K_LINE_TYPE", 1);
		}
		if (series == null)
			series = new HashMap();
		Paint paint = new Paint();
		series.put(name, serie);
		// Colors wrap after eight series, so the ninth serie is blue again.
		paint.setColor(palette[colorIndex++]);
		colorIndex %= palette.length;
		serie.setProperty("K_COLOR_FG", paint);
		MyLog.d(logTag, " last_time_init_serie color index " + colorIndex);
		return serie;
	}
	/** Retrieve the plot serie whose name is supplied. If not found, a serie with
	 * default attributes is created. */
	private Serie getSerie(String name)
	{
		Serie serie;
		if (series == null)
			serie = createSerie(name);
		else
		{
			serie = (Serie) series.get(name);
			if (serie == null)
				serie = createSerie(name);
		}
		return serie;
	}
}
